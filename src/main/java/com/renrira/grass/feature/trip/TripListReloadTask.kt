package com.renrira.grass.feature.trip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.common.CommonRepository

import kotlinx.coroutines.CoroutineScope

/** 在协程中重新加载列表首页。 */
internal class TripListReloadTask(
    private val repo: CommonRepository,
    private val pageSize: Int,
    private val loadingMore: MutableState<Boolean>,
    private val pendingFirstPageReload: MutableState<Boolean>,
    private val loadingFirstPage: MutableState<Boolean>,
    private val loadMoreFailed: MutableState<Boolean>,
    private val filter: MutableState<TripFilterSelection>,
    private val currentPage: MutableIntState,
    private val hasMore: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The call is awaited directly, so invoke returns only after reload has finished.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // forceRefresh is always false here (a cached first page for the same filter may serve),
        // and callers of this task cannot change it. reload gets the same state holders as refresh.
        reload(
            repo = repo,
            pageSize = pageSize,
            loadingMore = loadingMore,
            pendingFirstPageReload = pendingFirstPageReload,
            loadingFirstPage = loadingFirstPage,
            loadMoreFailed = loadMoreFailed,
            filter = filter,
            currentPage = currentPage,
            hasMore = hasMore,
            forceRefresh = false,
        )
    }
}
