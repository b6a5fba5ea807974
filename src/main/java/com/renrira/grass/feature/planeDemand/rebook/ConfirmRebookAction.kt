/*
 * Submits the chosen plan for a rebook order, writes the returned status into the shared detail
 * state, then either opens the pay center or shows a message and refetches the detail. The
 * confirmSubmitting flag is cleared on every exit path, including when the call throws or the
 * coroutine is cancelled.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.runtime.MutableState
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookPlan
import com.renrira.grass.feature.pay.PayCenterLauncher

internal suspend fun confirmRebook(
    repository: PlaneDemandRepository,
    rebookNo: String,
    selectedPlan: PlaneDemandRebookPlan,
    payCenter: PayCenterLauncher,
    detail: MutableState<PlaneDemandRebookFullDetail?>,
    confirmSubmitting: MutableState<Boolean>,
) {
    try {
        // A repository error only shows an error toast and leaves the detail untouched.
        when (val confirmRes = repository.rebookConfirm(rebookNo, selectedPlan.planNo)) {
            is RepoResult.Error -> ToastTopUtil.pop(confirmRes.message, isError = true)
            is RepoResult.Success -> {
                // Only apply.rebookStatus changes, so the screen shows the new status at once; a
                // null detail stays null.
                detail.value = detail.value?.let {
                    it.copy(apply = it.apply.copy(rebookStatus = confirmRes.data.status))
                }
                // A positive amount without an order number cannot be paid, so this warns and
                // refetches instead: for example, amount 120 with a blank order number lands here.
                if (confirmRes.data.payAmount > 0 && confirmRes.data.payOrderNo.isBlank()) {
                    ToastTopUtil.pop("支付订单创建失败，请稍后重试", isWarning = true)
                    reloadRebookDetail(repository, rebookNo, detail)
                } else if (confirmRes.data.payAmount > 0) {
                    payCenter.show(
                        orderNo = confirmRes.data.payOrderNo,
                        amount = confirmRes.data.payAmount,
                        kind = "rebook",
                        businessNo = rebookNo,
                    )
                } else {
                    ToastTopUtil.pop("已确认方案，等待改签出票", true)
                    reloadRebookDetail(repository, rebookNo, detail)
                }
            }
        }
    } finally {
        confirmSubmitting.value = false
    }
}
