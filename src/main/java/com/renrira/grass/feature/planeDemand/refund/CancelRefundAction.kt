/*
 * Cancels a refund through the repository and writes the outcome into Compose state the caller
 * owns. The single refundCancel call picks the path: success with canceled shows a success toast,
 * success without it stores a message chosen by the reason code, and an error shows its message as
 * a toast. Every path clears both the confirm dialog flag and the submitting flag.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

class CancelRefundAction(
    private val repo: PlaneDemandRepository,
    private val refundNo: String,
    private val showCancelConfirm: MutableState<Boolean>,
    private val cancelSubmitting: MutableState<Boolean>,
    private val refund: MutableState<PlaneDemandRefund?>,
    private val cannotCancelMsg: MutableState<String?>,
) {
    suspend operator fun invoke() {
        when (val r = repo.refundCancel(refundNo)) {
            is RepoResult.Success -> {
                showCancelConfirm.value = false
                cancelSubmitting.value = false
                val res = r.data
                // Both success branches then call reloadRefund with the same state; the error
                // branch does not reload.
                if (res.canceled) {
                    ToastTopUtil.pop("已取消退票", success = true)
                    reloadRefund(repo, refundNo, refund)
                } else {
                    val reason = res.reason
                    cannotCancelMsg.value =
                        when (reason) {
                            "merchant_ticketing" -> "商家已在退票中，无法取消,请联系商家"
                            "merchant_aborted" -> "商家已中止本次退票流程"
                            else -> "商家已退票成功，无法取消"
                        }
                    reloadRefund(repo, refundNo, refund)
                }
            }
            is RepoResult.Error -> {
                showCancelConfirm.value = false
                cancelSubmitting.value = false
                ToastTopUtil.pop(r.message, isError = true)
            }
        }
    }
}
