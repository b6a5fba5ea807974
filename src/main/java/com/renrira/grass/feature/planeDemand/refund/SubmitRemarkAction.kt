/*
 * Sends a remark for a refund and, when mode is "reject", follows it with a reject call to
 * refundConfirmAmount. If the remark send fails, the code clears remarkMode, shows the error and
 * returns, so no reject and no reload happen.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

class SubmitRemarkAction(
    private val repo: PlaneDemandRepository,
    private val refundNo: String,
    private val remark: String,
    private val mode: String,
    private val remarkMode: MutableState<String?>,
    private val refund: MutableState<PlaneDemandRefund?>,
) {
    suspend operator fun invoke() {
        when (val r = repo.refundRemark(refundNo, remark)) {
            is RepoResult.Error -> {
                remarkMode.value = null
                ToastTopUtil.pop(r.message, isError = true)
                return
            }
            is RepoResult.Success -> Unit
        }
        if (mode != "reject") {
            ToastTopUtil.pop("发送成功", success = true)
        } else {
            // By this point the remark has been sent, so a failed reject only shows its error, and
            // the flow still clears remarkMode and reloads.
            when (val result = repo.refundConfirmAmount(refundNo, "reject")) {
                is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                is RepoResult.Success -> ToastTopUtil.pop("操作成功", success = true)
            }
        }
        remarkMode.value = null
        reloadRefund(repo, refundNo, refund)
    }
}
