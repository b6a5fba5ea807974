/*
 * Renders one row of the demand list as a DemandSummaryCard with 10dp bottom padding. It picks the
 * demand at index from items and builds three callbacks for the card. Open navigates to the
 * demand, and cancel request sets cancelTarget. Show payment carries the repository, session,
 * coroutine scope and all the paging state, so showDemandPayment can act on the list. The function
 * keeps no state of its own, and every MutableState it uses comes from the caller.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.components.DemandSummaryCard

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.DemandItemContent(
    index: Int,
    items: List<PlaneDemandInfo>,
    nav: NavController,
    cancelTarget: MutableState<PlaneDemandInfo?>,
    payCenter: PayCenterLauncher,
    coroutineScope: CoroutineScope,
    session: SessionStore,
    repo: PlaneDemandRepository,
    pageSize: Int,
    loaded: MutableState<Boolean>,
    demands: MutableState<List<PlaneDemandInfo>>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    loadingFirstPage: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val demand = items[index]
    val modifier = Modifier.padding(bottom = 10.dp)
    val onOpen = OpenDemandAction(demand, nav)
    // Only this callback is remembered. It is keyed on demand, so the same instance survives
    // recompositions until the demand changes by equals. OpenDemandAction and ShowPaymentAction
    // are rebuilt on every recomposition.
    val onCancelRequest = remember(demand) {
        CancelRequestAction(demand, cancelTarget)
    }
    val onShowPayment = ShowPaymentAction(
        demand = demand,
        payCenter = payCenter,
        scope = coroutineScope,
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
    )
    DemandSummaryCard(
        demand = demand,
        modifier = modifier,
        onOpen = onOpen,
        onCancelRequest = onCancelRequest,
        onShowPayment = onShowPayment,
    )
}
