/*
 * Extends receipt for one order using the reason currently held in extendReasonState, then calls
 * the repository. On success it calls load with the caller's scope to refill detailState. On error
 * it only shows the repository's message.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import kotlinx.coroutines.CoroutineScope

/**
 * 「延长收货」
 * → repo.extendReceipt(orderNo, reasonId, extendOtherReason) → Success 顶部 Toast「已延长收货」+
 * 本页面重新拉详情 / Error 顶部 Toast。
 *
 * extend_reason_id 取自 [extendReasonState.intValue]；
 * extendOtherReason 仅当原因为 4 时透传，否则 ""。
 */
internal suspend fun extendReceipt(
    repo: PlaneDemandRepository,
    orderNo: String,
    extendOtherReason: String,
    extendReasonState: MutableIntState,
    scope: CoroutineScope,
    detailState: MutableState<PlaneDemandOrderDetail?>,
) {
    // The id is sent as read at call time, with no range check.
    val reasonId = extendReasonState.intValue
    // For example, state 2 with typed text sends (orderNo, 2, ""), while state 4 sends (orderNo,
    // 4, typed text).
    val other = if (extendReasonState.intValue == 4) extendOtherReason else ""
    when (val r = repo.extendReceipt(orderNo, reasonId, other)) {
        is RepoResult.Success -> {
            ToastTopUtil.pop("已延长收货", yes = true)
            load(scope, repo, orderNo, detailState)
        }
        is RepoResult.Error -> ToastTopUtil.pop(r.message, warn = true)
    }
}
