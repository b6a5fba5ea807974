package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

/**
 * Suspends until the repository returns, so call it from a coroutine. Success replaces the whole
 * detail, which recomposes anything reading it.
 */
private suspend fun reload(
    repo: PlaneDemandRepository,
    orderNo: String,
    detail: MutableState<PlaneDemandOrderDetail?>,
) {
    // 失败时保留旧数据
    when (val r = repo.getOrderDetail(orderNo)) {
        is RepoResult.Success -> detail.value = r.data
        is RepoResult.Error -> ToastTopUtil.pop(r.message, false, false, true)
    }
}
