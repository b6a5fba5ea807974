/*
 * Fetches an order detail and writes it into shared Compose state: reload suspends until the fetch
 * finishes, and load starts it in a scope and returns at once.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * On error the previous value, possibly null, is kept and only a toast appears, so callers see
 * stale data rather than a cleared screen.
 */
internal suspend fun reload(
    repo: PlaneDemandRepository,
    orderNo: String,
    detail: MutableState<PlaneDemandOrderDetail?>,
) {
    // 失败时保留旧数据
    when (val r = repo.orderDetail(orderNo)) {
        is RepoResult.Success -> detail.value = r.data
        is RepoResult.Error -> ToastTopUtil.pop(r.message, false, false, true)
    }
}

/** Reloads the order detail in [scope] without waiting for it, as the order actions do after success. */
internal fun load(
    scope: CoroutineScope,
    repo: PlaneDemandRepository,
    orderNo: String,
    detail: MutableState<PlaneDemandOrderDetail?>,
) {
    scope.launch { reload(repo, orderNo, detail) }
}
