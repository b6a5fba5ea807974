/*
 * Cancels a trip's order through the plane-demand repository and then updates the trip list
 * screen's state to match. On success it clears the pending cancel target, shows a success toast
 * and reloads the list through loadTrips, passing along every paging and filter state holder it
 * was given. On error it clears the target and shows the repository's message instead.
 */
package com.renrira.grass.feature.trip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.common.TripInfo

import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelTripOrder(
    planeDemandRepo: PlaneDemandRepository,
    trip: TripInfo,
    cancelTarget: MutableState<TripInfo?>,
    scope: CoroutineScope,
    repo: CommonRepository,
    pageSize: Int,
    loadingMore: MutableState<Boolean>,
    pendingFirstPageReload: MutableState<Boolean>,
    loadingFirstPage: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    filter: MutableState<TripFilterSelection>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
) {
    // The order number comes straight from the trip; TripItemContent only sets a trip as the
    // cancel target when that number is not blank.
    when (val result = planeDemandRepo.cancelOrder(trip.orderNo)) {
        is RepoResult.Success -> {
            // The target is cleared in both branches, so a failed cancel does not leave the same
            // trip selected for cancelling.
            cancelTarget.value = null
            ToastTopUtil.pop(message = "订单已取消", isSuccess = true)
            // Reload the list from the first page after a successful cancel
            loadTrips(
                scope = scope,
                repo = repo,
                pageSize = pageSize,
                loadingMore = loadingMore,
                pendingFirstPageReload = pendingFirstPageReload,
                loadingFirstPage = loadingFirstPage,
                loadMoreFailed = loadMoreFailed,
                filter = filter,
                currentPage = currentPage,
                hasMore = hasMore,
            )
        }
        is RepoResult.Error -> {
            cancelTarget.value = null
            // If the error message is blank or only whitespace, ifBlank shows a fixed fallback
            // text instead.
            ToastTopUtil.pop(message = result.message.ifBlank { "取消失败" }, isError = true)
        }
    }
}
