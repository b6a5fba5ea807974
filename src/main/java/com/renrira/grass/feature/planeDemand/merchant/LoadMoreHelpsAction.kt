/*
 * Forwards a load-more request for the paged help list to loadMoreHelps, passing the repository,
 * the page size and the shared Compose state holders through unchanged and in the order they are
 * declared.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp

internal suspend fun loadMoreHelpsAction(
    repo: PlaneDemandRepository,
    pageSize: Int,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    currentPage: MutableIntState,
    list: MutableState<List<PlaneDemandHelp>>,
) = loadMoreHelps(repo, pageSize, loading, hasMore, loadMoreFailed, currentPage, list)
