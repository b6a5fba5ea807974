/*
 * Draws the bottom action bar of a loaded demand detail screen. The left button's label and action
 * depend on whether the demand is canceled and whether it already has an order. That button either
 * raises showCancelConfirm or reopens the demand through the repository and then reloads it under
 * the returned number. The right button opens the demand info. loaded serves both as the gate for
 * drawing the bar and as the busy flag while a reopen runs.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PlaneDemandLoadedContent(
    loaded: MutableState<Boolean>,
    demandIsCanceled: Boolean,
    demandHasPlacedOrder: Boolean,
    scope: CoroutineScope,
    demand: MutableState<PlaneDemandInfo>,
    repo: PlaneDemandRepository,
    loadFailed: MutableState<Boolean>,
    demandNo: String,
    quotes: MutableState<List<PlaneDemandQuote>>,
    showCancelConfirm: MutableState<Boolean>,
    showDemandInfo: MutableState<Boolean>,
) {
    // Nothing is drawn until the demand has loaded, and setting loaded to false during a reopen
    // removes the bar, so it cannot be tapped again meanwhile.
    if (!loaded.value) return
    BottomActionBar {
        PlaneDemandBottomTextButton(
            text = when {
                // Order matters: canceled-and-ordered must be tested before plain canceled, or
                // such a demand would get the reopen label.
                demandIsCanceled && demandHasPlacedOrder -> "已下单不可重开"
                demandIsCanceled -> "重开需求"
                else -> "撤销需求"
            },
            primary = false,
            modifier = Modifier.weight(1f),
            // A canceled demand that already has an order cannot be reopened
            enabled = !demandIsCanceled || !demandHasPlacedOrder,
            visible = !demandIsCanceled || !demandHasPlacedOrder,
            onClick = {
                if (demand.value.demandNo.isBlank()) {
                    ToastTopUtil.pop("需求单号缺失", isWarning = true)
                    return@PlaneDemandBottomTextButton
                }
                if (demandIsCanceled && demandHasPlacedOrder) {
                    ToastTopUtil.pop("该需求已下单，无法重开", isWarning = true)
                    return@PlaneDemandBottomTextButton
                }
                if (demandIsCanceled) {
                    scope.launch {
                        loaded.value = false
                        // The reopen returns a new demand number, and the reload below uses that
                        // number rather than the old demand.value.demandNo.
                        runCatching { repo.reopenDemand(demand.value.demandNo) }
                            .onSuccess { newNo ->
                                loaded.value = true
                                ToastTopUtil.pop("需求已重新打开", true)
                                reloadDemand(
                                    repo = repo,
                                    demandNo = newNo,
                                    demand = demand,
                                    quotes = quotes,
                                    loaded = loaded,
                                    loadFailed = loadFailed,
                                )
                            }
                            .onFailure {
                                // A cancelled coroutine stops here instead of reporting a failure.
                                if (it is CancellationException) throw it
                                // loaded is restored on failure too, so the bar returns after an
                                // error.
                                loaded.value = true
                                ToastTopUtil.pop(it.message ?: "重开失败")
                            }
                    }
                } else {
                    // No cancel happens in this function; it only raises showCancelConfirm.
                    showCancelConfirm.value = true
                }
            },
        )
        // Both buttons take weight 1f, so they split the remaining width equally around the 16.dp
        // gap.
        Spacer(Modifier.width(16.dp))
        PlaneDemandBottomTextButton(
            text = "需求详情",
            primary = true,
            modifier = Modifier.weight(1f),
            onClick = { showDemandInfo.value = true },
        )
    }
}
