/*
 * Packages a list refresh as a suspend () -> Unit: it captures the repository, page size and seven
 * state holders, and each invocation passes them unchanged to refresh.
 */
package com.renrira.grass.feature.trip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.common.CommonRepository

/** 刷新函数引用，转调 [refresh]。 */
internal class TripListRefreshRef(
    private val repo: CommonRepository,
    private val pageSize: Int,
    private val loadingMore: MutableState<Boolean>,
    private val pendingFirstPageReload: MutableState<Boolean>,
    private val loadingFirstPage: MutableState<Boolean>,
    private val loadMoreFailed: MutableState<Boolean>,
    private val filter: MutableState<TripFilterSelection>,
    private val currentPage: MutableIntState,
    private val hasMore: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * Nothing is computed here; the whole outcome, including which holders change, is decided
     * inside refresh.
     */
    override suspend fun invoke() {
        // Named arguments keep each holder bound to the matching refresh parameter regardless of
        // order.
        refresh(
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
}
