/*
 * Submits a cancellation request for one order through the repository and shows the outcome in a
 * top toast, refreshing the order detail in detailState only after a successful submission.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

import kotlinx.coroutines.CoroutineScope

suspend fun cancelOrder(
    repo: PlaneDemandRepository,
    orderNo: String,
    scope: CoroutineScope,
    detailState: MutableState<PlaneDemandOrderDetail?>
) {
    // A blank error message falls back to a default failure text.
    when (val result = repo.applyOrderCancel(orderNo)) {
        is RepoResult.Success -> {
            ToastTopUtil.pop("取消申请已提交", true)
            load(scope, repo, orderNo, detailState)
        }
        is RepoResult.Error ->
            ToastTopUtil.pop(result.message.ifBlank { "申请取消失败" }, isError = true)
    }
}
