/*
 * Offers the same refresh as refreshHelps as an extension on CoroutineScope, forwarding the same
 * ten arguments in the same order to load with the final flag set to true.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp

import kotlinx.coroutines.CoroutineScope

/**
 * Because it is a suspend extension, callers need both a coroutine and a CoroutineScope receiver,
 * such as inside launch or coroutineScope.
 */
internal suspend fun CoroutineScope.refreshHelpsInScope(
    repo: PlaneDemandRepository,
    pageSize: Int,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    needsRefresh: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    list: MutableState<List<PlaneDemandHelp>>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) = load(repo, pageSize, loading, loadingMore, needsRefresh, loadMoreFailed, list, currentPage, hasMore, loaded, true)
