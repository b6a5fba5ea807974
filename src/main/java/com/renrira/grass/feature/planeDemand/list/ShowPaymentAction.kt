/*
 * Zero-argument payment callback for one demand card. It stores the demand and the pay center
 * launcher, along with the scope, session and repository. It also holds the same paging state that
 * CancelDemandTask hands to load. On each invoke it forwards all of these by name to
 * showDemandPayment.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.feature.pay.PayCenterLauncher

import kotlinx.coroutines.CoroutineScope

internal class ShowPaymentAction(
    private val demand: PlaneDemandInfo,
    private val payCenter: PayCenterLauncher,
    private val scope: CoroutineScope,
    private val session: SessionStore,
    private val repo: PlaneDemandRepository,
    private val pageSize: Int,
    private val loaded: MutableState<Boolean>,
    private val demands: MutableState<List<PlaneDemandInfo>>,
    private val currentPage: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val loadMoreFailed: MutableState<Boolean>,
    private val loadingFirstPage: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing is read here. The MutableState objects themselves are passed on, so
     * showDemandPayment reads and writes the live list state rather than snapshots of it.
     */
    override fun invoke() = showDemandPayment(
        payCenter = payCenter,
        scope = scope,
        session = session,
        repo = repo,
        pageSize = pageSize,
        loaded = loaded,
        demands = demands,
        currentPage = currentPage,
        hasMore = hasMore,
        loadMoreFailed = loadMoreFailed,
        loadingFirstPage = loadingFirstPage,
        loadingMore = loadingMore,
        demand = demand,
    )
}
