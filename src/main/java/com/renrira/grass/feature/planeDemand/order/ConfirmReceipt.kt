/*
 * Suspends on the repository's receipt confirmation for one order and turns the two RepoResult
 * cases into toast feedback. On success it calls load with the caller's scope, repo, order number
 * and detail state.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import kotlinx.coroutines.CoroutineScope

/**
 * 「确认收货」→ repo.confirmReceipt(orderNo) → Success 顶部 Toast「已确认收货」+
 * load() 刷新 / Error 顶部 Toast。
 */
internal suspend fun confirmReceipt(
    repo: PlaneDemandRepository,
    orderNo: String,
    scope: CoroutineScope,
    detailState: MutableState<PlaneDemandOrderDetail?>,
) {
    // Load runs only after a success; on error, detailState is not touched.
    when (val r = repo.confirmReceipt(orderNo)) {
        is RepoResult.Success -> {
            ToastTopUtil.pop("已确认收货", yes = true)
            load(scope, repo, orderNo, detailState)
        }
        is RepoResult.Error -> {
            ToastTopUtil.pop(r.message, warn = true)
        }
    }
}
