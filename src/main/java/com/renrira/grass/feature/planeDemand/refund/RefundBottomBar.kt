/*
 * Renders a full-width submit button that, on tap, launches a coroutine to validate the passenger
 * selection and send a refund application. It reads the selection and detail states shared with
 * the passenger list and order loader, so submission needs detail to be loaded. Success pops the
 * screen off the back stack, and failure shows the repository message.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefundBottomBar(
    private val scope: CoroutineScope,
    private val passengers: List<PlaneDemandPassenger>,
    private val repository: PlaneDemandRepository,
    private val nav: NavController,
    private val selected: MutableState<Set<String>>,
    private val detail: MutableState<PlaneDemandOrderDetail?>,
    private val orderNo: String,
    private val reasonIndex: MutableIntState
) {
    @Composable
    operator fun invoke() {
        BottomActionBar {
            GrassBottomButton(
                text = "提交至商家",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // The empty-selection check comes first, so this warning appears even
                        // before detail has loaded.
                        if (selected.value.isEmpty()) {
                            ToastTopUtil.pop(message = "请选择退票乘机人", isWarning = true)
                            return@launch
                        }
                        // Without loaded detail the tap does nothing, since the disable rule and
                        // identifiers depend on it.
                        val currentDetail = detail.value ?: return@launch
                        // Only selected passengers that are currently refundable are submitted
                        val targets = passengers.filter { passenger ->
                            refundPassengerKey(passenger) in selected.value &&
                                    refundDisabledText(passenger, currentDetail) == null
                        }
                        // If every selected key belongs to a passenger that refundDisabledText now
                        // rejects, the filtered list is empty and a different warning is shown.
                        if (targets.isEmpty()) {
                            ToastTopUtil.pop(message = "请选择可退票的已出票乘机人", isWarning = true)
                            return@launch
                        }
                        // Each identifier falls back when the order's own field is blank; for
                        // example, a blank quoteNo uses the quote section's quoteNo. The current
                        // reasonIndex value is sent as the reason.
                        val result = repository.refundApply(
                            orderNo = currentDetail.order.orderNo.ifBlank { orderNo },
                            demandNo = currentDetail.order.demandNo.ifBlank { currentDetail.demand.demandNo },
                            quoteNo = currentDetail.order.quoteNo.ifBlank { currentDetail.quote.quoteNo },
                            reason = reasonIndex.value,
                            passengers = targets
                        )
                        when (result) {
                            is RepoResult.Success -> {
                                ToastTopUtil.pop(message = "已提交至商家", isSuccess = true)
                                // The success toast is shown before leaving the screen.
                                nav.popBackStack()
                            }
                            is RepoResult.Error -> ToastTopUtil.pop(message = result.message, isError = true)
                        }
                    }
                }
            )
        }
    }
}
