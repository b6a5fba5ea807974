/*
 * Cancels a plane-demand order through the repository, shows a top toast with the outcome, and on
 * success reloads the order detail into the shared detail state.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelPlaneDemandOrder(
    repo: PlaneDemandRepository,
    orderNo: String,
    scope: CoroutineScope,
    detailState: MutableState<PlaneDemandOrderDetail?>,
) {
    // An error whose message is blank falls back to a fixed failure text.
    when (val res = repo.cancelOrder(orderNo)) {
        is RepoResult.Success -> {
            ToastTopUtil.pop("订单已取消", true)
            // The reload only happens on success, using the caller's scope and detail state.
            load(scope, repo, orderNo, detailState)
        }

        is RepoResult.Error -> ToastTopUtil.pop(res.message.ifBlank { "取消失败" }, isError = true)
    }
}
