/*
 * Shows the user's trips as a paged, pull-to-refresh list of order cards, with a cancel
 * confirmation and a filter popup. The rows come from repo.tripsState, while the repo.trips
 * results are read here only for the returned page number and hasMore. All paging flags live in
 * remembered Compose state holders, and the same holders are passed to every loader, so a flag set
 * by one loader is seen by the others and by the composable. A first-page reload requested while a
 * load-more or another first-page load is busy is recorded in pendingFirstPageReload. It is
 * replayed either at the end of reload or when the load-more indicator turns off. TripCard renders
 * one order, taking its colors and amount text from the TripInfo helpers.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.R
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.common.TripInfo
import com.renrira.grass.feature.pay.PayCenterLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

@Composable
fun TripListPage(
    nav: NavController,
    repo: CommonRepository,
    planeDemandRepo: PlaneDemandRepository,
    isRoot: Boolean = false,
    payCenter: PayCenterLauncher
) {
    // collectAsState recomposes the page whenever the repository publishes a new list; null means
    // nothing has been loaded yet, which is also what the resume check tests.
    val tripsOrNull by repo.tripsState.collectAsState()
    val trips = tripsOrNull ?: emptyList()
    // The same pageSize goes to every loader, so the first page and each later page are requested
    // with equal size.
    val pageSize = 10

    // Each flag is kept both as a holder and as a delegated var because the top-level loader
    // functions take MutableState parameters and write to them directly.
    val cancelTargetState = remember { mutableStateOf<TripInfo?>(null) }
    var cancelTarget by cancelTargetState
    val showFilterState = remember { mutableStateOf(false) }
    var showFilter by showFilterState
    // The filter starts from TripFilterStore.selection, so a filter chosen earlier is still in
    // force when the page is opened again; onApply writes both places.
    val filterState = remember { mutableStateOf(TripFilterStore.selection) }
    var filter by filterState
    val currentPageState = remember { mutableIntStateOf(1) }
    var currentPage by currentPageState
    val hasMoreState = remember { mutableStateOf(true) }
    var hasMore by hasMoreState
    val loadingFirstPageState = remember { mutableStateOf(false) }
    val loadingFirstPage by loadingFirstPageState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val loadMoreFailedState = remember { mutableStateOf(false) }
    var loadMoreFailed by loadMoreFailedState
    // Set when a first-page reload is asked for while another load is busy; cleared by whichever
    // path replays it.
    val pendingFirstPageReloadState = remember { mutableStateOf(false) }
    var pendingFirstPageReload by pendingFirstPageReloadState
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // These three helpers are built from the same state holders as the functions below, so they
    // read and write the same flags the composable observes.
    val reload = TripListReloadTask(repo, pageSize, loadingMoreState, pendingFirstPageReloadState, loadingFirstPageState, loadMoreFailedState, filterState, currentPageState, hasMoreState)
    val loadMoreTrips = TripListLoadMoreRef(repo, pageSize, hasMoreState, loadingFirstPageState, loadMoreFailedState, currentPageState, filterState)
    val refresh = TripListRefreshRef(repo, pageSize, loadingMoreState, pendingFirstPageReloadState, loadingFirstPageState, loadMoreFailedState, filterState, currentPageState, hasMoreState)
    // load starts a forced first-page refresh in coroutineScope and returns at once; it is used
    // after a filter change.
    fun load() = loadTrips(coroutineScope, repo, pageSize, loadingMoreState, pendingFirstPageReloadState, loadingFirstPageState, loadMoreFailedState, filterState, currentPageState, hasMoreState)

    // On resume, a fetch runs only when the repository holds no list yet, so a list already loaded
    // keeps its rows and its current page.
    GrassReloadOnResume {
        if (repo.tripsState.value == null) {
            reload(coroutineScope)
        }
    }

    val contentTopPadding = grassPageContentTopPadding()
    val content: @Composable (Modifier) -> Unit = { scrollModifier ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 16.dp,
                top = contentTopPadding,
                end = 16.dp,
                bottom = 132.dp
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = scrollModifier,
            state = listState
        ) {
            if (trips.isEmpty()) {
                item {
                }
            }
            // Each row is keyed by stableKey, so LazyColumn can keep item state attached to the
            // same order when the list changes.
            items(trips.size, key = { idx -> stableKey(trips[idx], idx) }) { idx ->
                val trip = trips[idx]
                // Tapping the card and the pay button both navigate with the trip's payload; only
                // the route differs, and cancel only opens the confirmation dialog.
                TripCard(
                    trip = trip,
                    onClick = { nav.navigate(PlaneTripRoutes.orderDetailCommon(trip.toTripPayload())) },
                    onPay = {
                        nav.navigate(
                            PlaneTripRoutes.orderDetailCommonPay(
                                trip.toTripPayload(),
                            )
                        )
                    },
                    onCancel = { cancelTarget = trip }
                )
            }
            if (loadMoreFailed) {
                item(key = "trip-load-more-failed") {
                    // 不展示任何底部提示
                }
            } else if (!hasMore && trips.isNotEmpty()) {
                item(key = "trip-no-more") {
                    // 不展示底部文案
                }
            }
        }
        cancelTarget?.let { trip ->
            GrassAskCenterPop(
                text = "确认取消订单吗？",
                rightText = "取消订单",
                onDismiss = { cancelTarget = null },
                onConfirm = {
                    coroutineScope.launch {
                        // The cancel runs in the page's coroutineScope and receives
                        // cancelTargetState together with all paging state, so the dialog target
                        // and the list flags are reachable from that call.
                        cancelTripOrder(planeDemandRepo, trip, cancelTargetState, coroutineScope, repo, pageSize, loadingMoreState, pendingFirstPageReloadState, loadingFirstPageState, loadMoreFailedState, filterState, currentPageState, hasMoreState)
                    }
                }
            )
        }
    }

    val filterButton = @Composable {
        // FilterButtonContent returns a composable that is invoked right away; it is given
        // showFilterState, the flag that shows TripFilterPopup below.
        FilterButtonContent(showFilterState)()
    }

    // The root and non-root pages differ only in onBack (null versus popBackStack) and in the root
    // page's indicatorTopOffset of 88.dp.
    if (isRoot) GrassPage(
        title = "行程",
        onBack = null,
        rightContent = filterButton
    ) {
        // 首页未在加载、没有正在加载更多、列表非空、还有下一页且列表已滚动时才启用加载更多
        val loadMoreEnabled = !loadingFirstPage && !loadingMore && trips.isNotEmpty()
                && hasMore && listState.canScrollBackward
        // onLoadMoreStateChange is the only writer of loadingMore here, so the load-more gate and
        // the reload deferral both follow the indicator rather than loadMoreTrips itself.
        GrassPullRefresh(
            onRefresh = { refresh() },
            canLoadMore = loadMoreEnabled,
            onLoadMore = { loadMoreTrips() },
            onLoadMoreStateChange = { loading ->
                loadingMore = loading
                if (!loading && pendingFirstPageReload) {
                    // The flag is cleared before the launch so that a later indicator change does
                    // not start a second refresh for the same request.
                    pendingFirstPageReload = false
                    coroutineScope.launch {
                        refresh()
                    }
                }
            },
            indicatorTopOffset = 88.dp,
            content = { scrollModifier -> TripListScrollWrapper(content)(this, scrollModifier) },
        )
    }
    else GrassPage(
        title = "行程",
        onBack = { nav.popBackStack() },
        rightContent = filterButton
    ) {
        // Same gate as the root branch: canScrollBackward is false while the list sits at its top,
        // so a list that has not been scrolled never triggers a load-more.
        val loadMoreEnabled = !loadingFirstPage && !loadingMore && trips.isNotEmpty()
                && hasMore && listState.canScrollBackward
        GrassPullRefresh(
            onRefresh = { refresh() },
            canLoadMore = loadMoreEnabled,
            onLoadMore = { loadMoreTrips() },
            onLoadMoreStateChange = { loading ->
                loadingMore = loading
                if (!loading && pendingFirstPageReload) {
                    pendingFirstPageReload = false
                    coroutineScope.launch {
                        refresh()
                    }
                }
            },
            content = { scrollModifier -> TripListScrollWrapper(content)(this, scrollModifier) },
        )
    }
    // Applying a filter resets paging to page 1 with hasMore true and clears the failure flag
    // before loading, so the load-more gate does not keep the previous filter's end-of-list state.
    if (showFilter) {
        TripFilterPopup(
            current = filter,
            onDismiss = { showFilter = false },
            onApply = { selected ->
                filter = selected
                TripFilterStore.selection = selected
                showFilter = false
                currentPage = 1
                hasMore = true
                loadMoreFailed = false
                load()
            }
        )
    }
}

// Only one first-page load runs at a time. If a load-more is showing, the reload is recorded
// in pendingFirstPageReload and run once that indicator hides. If a first-page load is already
// running, the reload is recorded the same way and run once that load ends.
internal suspend fun reload(
    repo: CommonRepository,
    pageSize: Int,
    loadingMore: MutableState<Boolean>,
    pendingFirstPageReload: MutableState<Boolean>,
    loadingFirstPage: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    filter: MutableState<TripFilterSelection>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    forceRefresh: Boolean,
) {
    // 加载更多进行中时，先记下首页重载，待其结束后再执行
    if (loadingMore.value) {
        pendingFirstPageReload.value = true
        return
    }
    // A second caller during a running first-page fetch only records the request; the running call
    // replays it after its fetch ends.
    if (loadingFirstPage.value) {
        pendingFirstPageReload.value = true
        return
    }
    // Set before the suspending fetch so that any call arriving while it is in flight sees it and
    // defers.
    loadingFirstPage.value = true
    loadMoreFailed.value = false
    try {
        // Always asks for page 1 with the current filter; refresh passes forceRefresh = true, and
        // the replay below does the same.
        when (val result = repo.trips(1, pageSize, filter.value.toQuery(), forceRefresh)) {
            is CommonResult.Success -> {
                // Stores the page number the server reports instead of assuming 1.
                currentPage.intValue = result.data.page
                hasMore.value = result.data.hasMore
                loadMoreFailed.value = false
            }
            is CommonResult.Error -> {
                // On error, currentPage and hasMore keep their previous values and only a toast is
                // shown.
                ToastTopUtil.pop(result.message, error = true)
            }
        }
    } finally {
        // Cleared in finally, so the flag is reset even if the fetch throws or the coroutine is
        // cancelled; in that case the exception propagates and the pending check below is not
        // reached.
        loadingFirstPage.value = false
    }
    // The flag is a single Boolean, so any number of requests recorded during the fetch replay as
    // one forced reload; if a load-more is showing, the replay is left to onLoadMoreStateChange
    // instead.
    if (pendingFirstPageReload.value && !loadingMore.value) {
        pendingFirstPageReload.value = false
        reload(repo, pageSize, loadingMore, pendingFirstPageReload, loadingFirstPage, loadMoreFailed, filter, currentPage, hasMore, forceRefresh = true)
    }
}

// Does not set loadingMore itself; that flag follows onLoadMoreStateChange. A failure only
// sets loadMoreFailed and shows no toast.
internal suspend fun loadMoreTrips(
    repo: CommonRepository,
    pageSize: Int,
    hasMore: MutableState<Boolean>,
    loadingFirstPage: MutableState<Boolean>,
    loadMoreFailed: MutableState<Boolean>,
    currentPage: MutableIntState,
    filter: MutableState<TripFilterSelection>,
) {
    // Returns quietly when the server reported no further page, or while page 1 is being reloaded,
    // so a next page is not fetched against a list that is being reset.
    if (!hasMore.value || loadingFirstPage.value) return
    loadMoreFailed.value = false
    // The next page follows the stored one: with currentPage 3, page 4 is requested.
    val nextPage = currentPage.intValue + 1
    // No forceRefresh argument is passed, so the repository's default applies to later pages.
    when (val result = repo.trips(nextPage, pageSize, filter.value.toQuery())) {
        is CommonResult.Success -> {
            // Once hasMore becomes false, loadMoreEnabled turns off and no further page is
            // requested until a first-page reload resets it.
            currentPage.intValue = result.data.page
            hasMore.value = result.data.hasMore
            loadMoreFailed.value = false
        }
        is CommonResult.Error -> loadMoreFailed.value = true
    }
}

/**
 * Always a forced reload of page 1, with the same deferral rules as reload.
 */
internal suspend fun refresh(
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
    reload(repo, pageSize, loadingMore, pendingFirstPageReload, loadingFirstPage, loadMoreFailed, filter, currentPage, hasMore, forceRefresh = true)
}

/**
 * Returns at once; the outcome is seen only through the state holders and the repository's
 * tripsState.
 */
internal fun loadTrips(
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
    scope.launch {
        refresh(repo, pageSize, loadingMore, pendingFirstPageReload, loadingFirstPage, loadMoreFailed, filter, currentPage, hasMore)
    }
}

/**
 * Full-width, centered, muted 12sp text with vertical padding.
 */
@Composable
private fun TripPaginationFooter(text: String) {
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
 * Prefers the order number, then a positive id, then the row index with or without time and title.
 * For example, orderNo "A1" gives "order-A1"; a blank orderNo with id 42 gives "id-42"; blank
 * orderNo, id 0 and blank time and title at index 3 give "row-3". Keys that contain the index
 * change when rows shift position.
 */
private fun stableKey(trip: TripInfo, idx: Int): String {
    return when {
        trip.orderNo.isNotBlank() -> "order-${trip.orderNo}"
        trip.id > 0L -> "id-${trip.id}"
        trip.timeText.isBlank() && trip.title.isBlank() -> "row-$idx"
        else -> "content-$idx-${trip.timeText}-${trip.title}"
    }
}

@Composable
internal fun TripCard(
    trip: TripInfo,
    onClick: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit
) {
    // A canceled or refunded trip greys out the text, the status, the amount and the icon (alpha
    // 0.5).
    val isCanceledOrRefunded = trip.cancelOrRefund()
    val mainTextColor =
        if (isCanceledOrRefunded) GrassColors.placeholderTextColor else GrassColors.primaryTextColor
    val statusText = trip.displayStateText()
    val statusColor =
        if (isCanceledOrRefunded) {
            GrassColors.placeholderTextColor
        } else {
            // Needing payment takes precedence over the issued-ticket text when choosing the
            // status color.
            when {
                trip.needPay() -> GrassColors.priceColor
                statusText == "已出票" -> GrassColors.successColor
                else -> GrassColors.primaryTextColor
            }
        }
    val amountText = trip.priceText()
    // priceText is parsed only to detect a negative amount; text that is not a number stays null
    // and is shown as-is with a plain ¥.
    val amountNumber = amountText.toDoubleOrNull()
    val isRefundAmount = amountNumber != null && amountNumber < 0
    // 退款金额为负数，展示时取绝对值并加“退”前缀
    val amountDisplay =
        if (amountNumber != null && amountNumber < 0) {
            // A refund such as "-120" becomes 120.0 and is shown as "退¥120"; "-99.5" is shown as
            // "退¥99.50".
            formatTripAmount(abs(amountNumber))
        } else {
            amountText
        }
    val amountColor =
        if (isCanceledOrRefunded) GrassColors.placeholderTextColor else GrassColors.priceColor
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.surfaceColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 16.dp)
            ) {
                Image(
                    painter = painterResource(id = R.drawable.plane_ticket_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .alpha(if (isCanceledOrRefunded) 0.5f else 1f)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // weight(1f) gives the route all remaining width, which keeps the status text
                // pinned at the end of the row.
                Text(
                    trip.routeText(),
                    color = mainTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    statusText,
                    color = statusColor,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 12.dp, end = 15.dp)
                )
            }
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
            ) {
                Text(
                    trip.depArrTimeText(),
                    color = mainTextColor,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
                val subtitleText = trip.displaySubtitle()
                // A blank subtitle leaves out the whole line, including its bottom padding.
                if (subtitleText.isNotBlank()) {
                    Text(
                        subtitleText,
                        color = mainTextColor,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 7.dp, end = 15.dp)
            ) {
                Text(
                    text = if (isRefundAmount) "退¥" else "¥",
                    color = amountColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    amountDisplay,
                    color = amountColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Cancel and pay buttons appear only for trips that still need payment.
            if (trip.needPay()) {
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, end = 15.dp)
                ) {
                    TripActionButton(text = "取消", primary = false, onClick = onCancel)
                    Spacer(modifier = Modifier.width(10.dp))
                    TripActionButton(text = "去支付", primary = true, onClick = onPay)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Whole amounts print without decimals (12.0 gives "12"); others print with two decimals (12.5
 * gives "12.50"). Locale.US keeps the decimal separator a dot on every device locale.
 */
private fun formatTripAmount(value: Double): String =
    if (value % 1.0 == 0.0) {
        value.toLong().toString()
    } else {
        "%.2f".format(Locale.US, value)
    }

/**
 * The outer 75×48dp box is the press-scaling touch area, and the inner 30dp-high box is the
 * visible pill; primary fills it with the theme color, otherwise it is outlined with a 1dp border.
 */
@Composable
private fun TripActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(75.dp)
            .height(48.dp)
            .grassPressScaleClickable(onClick, 1.06f)
            .clip(GrassButtonDefaults.shape),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(GrassButtonDefaults.shape)
                .then(
                    if (primary) {
                        Modifier.background(GrassColors.themeColor)
                    } else {
                        Modifier.border(
                            width = 1.dp,
                            color = GrassColors.subtleBorderColor,
                            shape = GrassButtonDefaults.shape
                        )
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = if (primary) GrassColors.onThemeColor else GrassColors.primaryTextColor,
                fontSize = 13.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
