/*
 * Wraps the paging call as a suspend () -> Unit value: the constructor captures the repository,
 * page size and state holders, and each invocation hands all of them to loadMoreTrips.
 */
package com.renrira.grass.feature.trip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.common.CommonRepository

/** 加载更多引用，转调 [loadMoreTrips]。 */
internal class TripListLoadMoreRef(
    private val repo: CommonRepository,
    private val pageSize: Int,
    private val hasMore: MutableState<Boolean>,
    private val loadingFirstPage: MutableState<Boolean>,
    private val loadMoreFailed: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val filter: MutableState<TripFilterSelection>,
) : suspend () -> Unit {
    /**
     * The holders themselves are passed, not their values, so filter or page changes made after
     * construction still reach loadMoreTrips.
     */
    override suspend fun invoke() {
        loadMoreTrips(
            repo = repo,
            pageSize = pageSize,
            hasMore = hasMore,
            loadingFirstPage = loadingFirstPage,
            loadMoreFailed = loadMoreFailed,
            currentPage = currentPage,
            filter = filter,
        )
    }
}
