/*
 * Shows the user's plane demands as a paged list with pull-to-refresh, load-more, payment, cancel
 * and publish actions. Both entry composables wrap the same content and differ only in the back
 * action and the compact flag. The list, page number and loading flags are Compose state created
 * in PlaneDemandListContent and passed by reference to the top-level helpers, which write them
 * directly. First-page loads replace the list and load-more appends to it. Each path drops
 * repeated non-blank demand numbers so that row keys stay unique.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandPageResult
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.components.DemandSummaryCard

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.launch

/**
 * Variant with no back action and compact = true; the compact flag only raises the load-more
 * bottom offset from 8 dp to 88 dp.
 */
@Composable
fun PlaneDemandListEntry(
    nav: NavController,
    session: SessionStore,
    repo: PlaneDemandRepository,
    payCenter: PayCenterLauncher,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied to this outer Box rather than to GrassPage.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        GrassPage(title = "需求列表", onBack = null) {
            PlaneDemandListContent(
                nav = nav,
                repo = repo,
                session = session,
                payCenter = payCenter,
                compact = true
            )
        }
    }
}

@Composable
fun PlaneDemandListPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    session: SessionStore,
    payCenter: PayCenterLauncher
) {
    // Variant with a back action that pops the navigation stack.
    GrassPage(title = "需求列表", onBack = { nav.popBackStack() }) {
        PlaneDemandListContent(
            nav = nav,
            repo = repo,
            session = session,
            payCenter = payCenter,
            compact = false
        )
    }
}

@Composable
private fun PlaneDemandListContent(
    nav: NavController,
    repo: PlaneDemandRepository,
    session: SessionStore,
    payCenter: PayCenterLauncher,
    compact: Boolean
) {
    // Every request, first page or later, asks for 10 rows.
    val pageSize = 10
    // Keyed on repo, so a different repository reseeds the list from its cache. A cache hit shows
    // rows at once, before any request.
    val demands = remember(repo) { mutableStateOf(repo.cachedDemandList().orEmpty()) }
    // Starts true only when a cache exists, so an empty cached list shows the empty item
    // immediately instead of waiting for a load.
    val loaded = remember(repo) { mutableStateOf(repo.cachedDemandList() != null) }
    val currentPage = remember(repo) { mutableIntStateOf(1) }
    val hasMore = remember(repo) { mutableStateOf(true) }
    val loadingFirstPage = remember(repo) { mutableStateOf(false) }
    val loadingMore = remember(repo) { mutableStateOf(false) }
    val loadMoreFailed = remember(repo) { mutableStateOf(false) }
    // Not keyed on repo, so an open cancel dialog survives a repository change. Non-null means the
    // confirm dialog is showing for that demand.
    val cancellingDemand = remember { mutableStateOf<PlaneDemandInfo?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val contentTopPadding = grassPageContentTopPadding()

    // Does not set loadingMore itself; that flag is only written through onLoadMoreStateChange. It
    // returns early while a first-page load runs, when logged out, or once hasMore is false.
    suspend fun loadMoreDemands() {
        if (!session.isLoggedIn || !hasMore.value || loadingFirstPage.value) return
        loadMoreFailed.value = false
        // Asks for the page after the current one. On error the page number is unchanged, so the
        // next attempt retries the same page.
        when (val result = repo.list(currentPage.intValue + 1, pageSize)) {
            is RepoResult.Success -> {
                // Skip demands already in the list; demands without a number are always kept.
                val existingNos = demands.value.mapNotNull { it.demandNo.takeIf(String::isNotBlank) }.toHashSet()
                // existingNos.add returns false for numbers already held, which also drops repeats
                // within the new page. For example, a list of A, B plus a page of B, C, "" becomes
                // A, B, C, "".
                demands.value = demands.value + result.data.demands.filter { demand ->
                    demand.demandNo.isBlank() || existingNos.add(demand.demandNo)
                }
                // Taken from the response rather than incremented locally, so the next request
                // follows the server's page number.
                currentPage.intValue = result.data.page
                hasMore.value = result.data.hasMore
                loadMoreFailed.value = false
            }
            is RepoResult.Error -> loadMoreFailed.value = true
        }
    }

    suspend fun refresh() {
        // Always forces a refresh past any cache. It is dropped by loadFirstPage's guard if a load
        // is already running.
        loadFirstPage(session, repo, pageSize, loaded, demands, currentPage, hasMore, loadMoreFailed, loadingFirstPage, loadingMore, forceRefresh = true)
    }

    // Keyed on login state, so a login or logout gives a new key.
    GrassReloadOnResume(session.isLoggedIn) {
        refresh()
    }

    // Load-more is offered only when the list is non-empty, not already loading, has more pages,
    // and is scrolled away from the top.
    GrassPullRefresh(
        onRefresh = ::refresh,
        canLoadMore = session.isLoggedIn && !loadingFirstPage.value && !loadingMore.value &&
            demands.value.isNotEmpty() && hasMore.value && listState.canScrollBackward,
        onLoadMore = ::loadMoreDemands,
        onLoadMoreStateChange = { loadingMore.value = it },
        loadMoreBottomOffset = if (compact) 88.dp else 8.dp
    ) { scrollModifier ->
        LazyColumn(
            modifier = scrollModifier,
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp,
                top = contentTopPadding,
                end = 16.dp,
                bottom = 16.dp
            )
        ) {
            // While nothing has loaded, the list branch is used even with zero rows, so the empty
            // item appears only after a load completes with no rows.
            if (!loaded.value || demands.value.isNotEmpty()) {
                // Row keys must be unique. The filters in loadMoreDemands and applyListResult keep
                // non-blank numbers from repeating; blank numbers are keyed by position.
                itemsIndexed(demands.value, key = { index, demand -> demand.demandNo.ifBlank { "blank-demand-$index" } }) { _, demand ->
                    DemandSummaryCard(
                        demand = demand,
                        modifier = Modifier.padding(bottom = 10.dp),
                        onOpen = { openDemand(nav, demand) },
                        onShowPayment = {
                            showDemandPayment(payCenter, scope, session, repo, pageSize, loaded, demands, currentPage, hasMore, loadMoreFailed, loadingFirstPage, loadingMore, demand)
                        },
                        onCancelRequest = { cancellingDemand.value = demand }
                    )
                }
                // A load-more failure takes priority over the end-of-list footer.
                if (loadMoreFailed.value) {
                    item(key = "load-more-failed") { PlaneDemandPaginationFooter("加载失败，上拉重试") }
                } else if (!hasMore.value && demands.value.isNotEmpty()) {
                    item(key = "no-more-demands") { PlaneDemandPaginationFooter("没有更多需求了") }
                }
                // Extra trailing space after the last row.
                item {
                    Spacer(Modifier.height(64.dp))
                }
            } else {
                // Reached only when loaded is true and the list is empty, including after a logout
                // or a failed first load.
                item(content = PlaneDemandListSingletons.emptyDemandListItem)
            }
        }
        // Pinned to the bottom-right of the GrassPullRefresh content.
        PlusIconGlassButton(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 122.dp)
        ) {
            nav.navigate("planeDemand/publish")
        }
        // When statusValue is 30 and an order number exists, the longer warning about the linked
        // unpaid order is shown; otherwise the short prompt is used.
        cancellingDemand.value?.let { target ->
            GrassAskCenterPop(
                text = if (target.statusValue == 30 && target.orderNo.isNotBlank()) {
                    "撤销需求后，关联的待支付订单也会一起取消，且无法继续支付。确认撤销吗？"
                } else {
                    "确认撤销需求吗？"
                },
                onDismiss = { cancellingDemand.value = null },
                onConfirm = {
                    scope.launch {
                        // Receives all list state so it can act on the list after cancelling.
                        CancelDemandTask(repo, target, cancellingDemand, loaded, scope, session, pageSize, demands, currentPage, hasMore, loadMoreFailed, loadingFirstPage, loadingMore).cancel()
                    }
                }
            )
        }
    }
}

/**
 * Replaces the whole list with the returned page; it is used only for first-page loads.
 */
private fun applyListResult(
    result: RepoResult<PlaneDemandPageResult>,
    loaded: MutableState<Boolean>,
    demands: MutableState<List<PlaneDemandInfo>>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    showError: Boolean = true,
) {
    // On error the previous rows, page and hasMore are kept. Only a toast is shown, and only when
    // showError is true.
    when (result) {
        is RepoResult.Success -> {
            val seenNos = HashSet<String>()
            // Removes repeats within the page itself; blank numbers always pass.
            demands.value = result.data.demands.filter { it.demandNo.isBlank() || seenNos.add(it.demandNo) }
            currentPage.intValue = result.data.page
            hasMore.value = result.data.hasMore
            loadMoreFailed.value = false
        }
        is RepoResult.Error -> if (showError) ToastTopUtil.pop(result.message, isError = true)
    }
    // Set on both success and error, so a failed first load with no rows switches the list to the
    // empty item.
    loaded.value = true
}

private suspend fun loadFirstPage(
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
    forceRefresh: Boolean,
) {
    // Logged-out state is reset locally with no request. hasMore = false also blocks load-more.
    if (!session.isLoggedIn) {
        loaded.value = true
        demands.value = emptyList()
        currentPage.intValue = 1
        hasMore.value = false
        loadMoreFailed.value = false
        return
    }
    // Skips the load entirely, rather than queueing it, while another load is in progress.
    if (loadingFirstPage.value || loadingMore.value) return
    loadingFirstPage.value = true
    loadMoreFailed.value = false
    // finally clears the flag even when the request throws or the coroutine is cancelled, so later
    // loads are not blocked.
    try {
        applyListResult(repo.list(1, pageSize, forceRefresh), loaded, demands, currentPage, hasMore, loadMoreFailed)
    } finally {
        loadingFirstPage.value = false
    }
}

/**
 * Starts loadFirstPage in the given scope without waiting. refresh defaults to false, so a plain
 * call may be served from the cache.
 */
internal fun load(
    scope: CoroutineScope,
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
    refresh: Boolean = false,
) {
    scope.launch { loadFirstPage(session, repo, pageSize, loaded, demands, currentPage, hasMore, loadMoreFailed, loadingFirstPage, loadingMore, refresh) }
}

/**
 * Needs the full list state only for the reload started after payment.
 */
internal fun showDemandPayment(
    payCenter: PayCenterLauncher,
    scope: CoroutineScope,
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
    demand: PlaneDemandInfo,
) {
    // With no order number there is nothing to pay, so only a warning is shown.
    if (demand.orderNo.isBlank()) {
        ToastTopUtil.pop("订单号缺失，请刷新后重试", isWarning = true)
        return
    }
    // A negative amount is clamped, so -5.0 is passed as 0.0. The trailing lambda starts a forced
    // reload of the first page.
    payCenter.show(demand.orderNo, demand.orderAmount.coerceAtLeast(0.0), "demand_list", demand.orderNo) {
        load(scope, session, repo, pageSize, loaded, demands, currentPage, hasMore, loadMoreFailed, loadingFirstPage, loadingMore, refresh = true)
    }
}

/**
 * A blank number would build an incomplete route, so it is stopped with a warning.
 */
internal fun openDemand(nav: NavController, demand: PlaneDemandInfo) {
    if (demand.demandNo.isBlank()) {
        ToastTopUtil.pop("需求单号缺失，请刷新后重试", isWarning = true)
        return
    }
    // For example, demand number D1 navigates to planeDemand/detail/D1.
    nav.navigate("planeDemand/detail/" + demand.demandNo)
}

/**
 * Centered muted footer used for the load-more failure and end-of-list messages.
 */
@Composable
internal fun PlaneDemandPaginationFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        color = GrassColors.mutedTextColor,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Round 58 dp floating button. The click handler opens the publish screen.
 */
@Composable
private fun PlusIconGlassButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The press handler is attached before clip and background; the border reuses the theme color
    // at 85% alpha.
    Box(
        modifier = modifier
            .size(58.dp)
            .grassPressScaleClickable(onClick, 1.14f)
            .clip(CircleShape)
            .background(GrassColors.themeColor)
            .border(1.5.dp, GrassColors.themeColor.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // 29 dp icon centered in the 58 dp circle. The content description gives screen readers
        // the action label.
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = "发布需求",
            modifier = Modifier.size(29.dp),
            tint = GrassColors.onThemeColor
        )
    }
}
