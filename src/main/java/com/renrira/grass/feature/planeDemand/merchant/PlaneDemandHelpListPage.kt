/*
 * Shows a merchant's help-conversation list that loads page 1 from the repository, appends further
 * pages on scroll and patches rows live from a WebSocket. The composable creates the state holders
 * and passes them to the top-level load and loadMoreHelps, which write them directly. A load
 * requested while another load or load-more is running only sets needsRefresh, and it is replayed
 * once that work ends. Socket messages drop stale record ids per help, then insert or update the
 * row and mirror the list into the repository cache. An updated row moves to the top when the user
 * is near the top; otherwise it stays in place and is marked for a manual reorder.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.RelativeTimeFormatter
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassTextWebSocket
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reconnect backoff starts at 1s and doubles after each check that finds no connection, capped at
 * 15s: 1000, 2000, 4000, 8000, 15000, 15000 ms.
 */
private const val HELP_LIST_SOCKET_INITIAL_RECONNECT_MILLIS = 1_000L
private const val HELP_LIST_SOCKET_MAX_RECONNECT_MILLIS = 15_000L

@Composable
fun PlaneDemandHelpListPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    api: ApiClient,
    modifier: Modifier = Modifier,
    showBack: Boolean = true,
) {
    // The cache is read once per repo; a non-null cache shows rows immediately and marks
    // hasLoadedOnce, so the resume reload passes force = true.
    val cachedHelpList = remember(repo) { repo.cachedHelpList() }
    // The state holders are shared with load and loadMoreHelps, which write them directly.
    val helpListState = remember(repo) { mutableStateOf(cachedHelpList ?: emptyList()) }
    var helpList by helpListState
    val hasLoadedOnceState = remember(repo) { mutableStateOf(cachedHelpList != null) }
    var hasLoadedOnce by hasLoadedOnceState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    // Highest page merged into helpList; a page-1 load resets it to whatever page the repository
    // reports.
    val currentPage = remember { mutableIntStateOf(1) }
    val hasMoreState = remember { mutableStateOf(true) }
    val hasMore by hasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val loadMoreFailedState = remember { mutableStateOf(false) }
    var loadMoreFailed by loadMoreFailedState
    val needsRefreshState = remember { mutableStateOf(false) }
    var needsRefresh by needsRefreshState
    var isSocketConnected by remember { mutableStateOf(false) }
    var socketConnectionVersion by remember { mutableIntStateOf(0) }
    // Helps updated by the socket while the user was scrolled down and left in place; a non-empty
    // set shows the "更新" button.
    var pendingReorderHelpIds by remember { mutableStateOf(setOf<Long>()) }
    // Plain map, not Compose state: newest applied record id per help id, used to drop stale
    // socket messages and as the sort key when reordering; it survives list reloads.
    val latestSocketRecordIds = remember { mutableMapOf<Long, Long>() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Local wrappers bind a page size of 10 and this page's state holders.
    suspend fun load(force: Boolean) = load(
        repo, 10, loadingState, loadingMoreState, needsRefreshState, loadMoreFailedState,
        helpListState, currentPage, hasMoreState, hasLoadedOnceState, force,
    )

    suspend fun loadMoreHelps() =
        loadMoreHelps(repo, 10, loadingState, hasMoreState, loadMoreFailedState, currentPage, helpListState)

    // The socket is rebuilt only when api changes; its callbacks read the state through delegates,
    // so they always see current values.
    val helpListSocket = remember(api) {
        GrassTextWebSocket(
            api = api,
            urlProvider = { api.grassWebSocketUrl("/v1/plane_demand/help/list/ws") },
            onMessage = { text ->
                val message = runCatching { JSONObject(text) }.getOrNull()
                if (message != null && message.optString("event_type") == "message") {
                    // optLong returns 0 for a missing or non-numeric field, so the > 0 check skips
                    // messages without both ids.
                    val helpId = message.optLong("help_id")
                    val recordId = message.optLong("id")
                    if (helpId > 0L && recordId > 0L) {
                        // Ignore records older than the newest one already applied for this help.
                        val latestRecordId = latestSocketRecordIds[helpId] ?: 0L
                        // Example: after record 42 was applied for help 7, a repeated 42 or an
                        // older 41 is ignored.
                        if (recordId <= latestRecordId) return@GrassTextWebSocket
                        latestSocketRecordIds[helpId] = recordId
                        val existingIndex = helpList.indexOfFirst { it.id == helpId }
                        val existing = helpList.getOrNull(existingIndex)
                        // Identity fields not present in the message keep the existing values (0
                        // or empty for a new help); the last-message fields are always
                        // overwritten, and missing ones become empty or 0.
                        val updated = (existing ?: PlaneDemandHelp(id = helpId)).copy(
                            userId = message.optLong("user_id", existing?.userId ?: 0L),
                            merchantId = message.optLong("merchant_id", existing?.merchantId ?: 0L),
                            demandNo = message.optString("demand_no", existing?.demandNo.orEmpty()),
                            quoteNo = message.optString("quote_no", existing?.quoteNo.orEmpty()),
                            orderNo = message.optString("order_no", existing?.orderNo.orEmpty()),
                            lastMessage = message.optString("text"),
                            lastSource = message.optInt("source"),
                            lastMessageAt = message.optString("created_at"),
                            userUnreadCount = message.optInt("user_unread_count"),
                        )
                        helpList = helpList.toMutableList().apply {
                            if (existingIndex >= 0) removeAt(existingIndex)
                            // Index 0 or 1 counts as being at the top, so the row jumps to index 0
                            // and needs no pending reorder.
                            if (listState.firstVisibleItemIndex <= 1) {
                                add(0, updated)
                                pendingReorderHelpIds = pendingReorderHelpIds - helpId
                            } else {
                                // Keep the position while the user is scrolled down; reorder on demand.
                                val targetIndex = existingIndex.coerceIn(0, size)
                                add(targetIndex, updated)
                                pendingReorderHelpIds = pendingReorderHelpIds + helpId
                            }
                        }
                        repo.replaceCachedHelpList(helpList)
                        // A help not yet in the list was built from partial socket data, so a
                        // forced reload fetches the full row. If a load is already running, its
                        // result would overwrite this update, so needsRefresh makes it run again.
                        if (existing == null) {
                            scope.launch {
                                load(force = true)
                            }
                        } else if (loading) {
                            needsRefresh = true
                        }
                    }
                }
            },
            onConnectionStateChanged = {
                if (it && !isSocketConnected) {
                    socketConnectionVersion += 1
                }
                isSocketConnected = it
            },
        )
    }

    GrassReloadOnResume(repo) {
        // Forces a refresh only once data exists, either from the cache or from an earlier load.
        load(force = hasLoadedOnce)
    }

    // Disconnects when the page leaves composition or the socket instance is replaced.
    DisposableEffect(helpListSocket) {
        onDispose {
            helpListSocket.disconnect()
        }
    }

    // Keyed on whether a session token exists, so the effect restarts when that changes; without a
    // token no connection is attempted.
    LaunchedEffect(helpListSocket, lifecycleOwner, api.hasSessionToken()) {
        if (!api.hasSessionToken()) return@LaunchedEffect
        // repeatOnLifecycle cancels this block when the page drops below RESUMED, where the
        // finally disconnects, and restarts it on the next resume.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Keep the socket open while resumed, backing off between reconnect attempts.
            var reconnectDelayMillis = HELP_LIST_SOCKET_INITIAL_RECONNECT_MILLIS
            try {
                // Trace: not connected, so connect and wait 1s; still down, so wait 2s, then 4s.
                // Once connected, the delay resets to 1s and the loop only polls the connection
                // state.
                while (true) {
                    if (isSocketConnected) {
                        reconnectDelayMillis = HELP_LIST_SOCKET_INITIAL_RECONNECT_MILLIS
                    } else {
                        helpListSocket.connect()
                    }
                    delay(reconnectDelayMillis)
                    if (!isSocketConnected) {
                        reconnectDelayMillis =
                            (reconnectDelayMillis * 2).coerceAtMost(HELP_LIST_SOCKET_MAX_RECONNECT_MILLIS)
                    }
                }
            } finally {
                helpListSocket.disconnect()
            }
        }
    }

    LaunchedEffect(socketConnectionVersion) {
        // Skips the initial 0 so only real connections trigger a reload.
        if (socketConnectionVersion <= 0) return@LaunchedEffect
        load(force = true)
    }

    val pageContentTopPadding = grassPageContentTopPadding()
    Box(modifier = modifier) {
        GrassPage(
            title = if (showBack) "商家消息" else "消息",
            onBack = if (showBack) ({ nav.popBackStack() }) else null,
        ) {
            // Load-more is offered only when nothing is loading, the list is non-empty, more pages
            // exist and the list is scrolled away from the top.
            GrassPullRefresh(
                onRefresh = { load(force = true) },
                canLoadMore = !loading && !loadingMore && helpList.isNotEmpty() && hasMore && listState.canScrollBackward,
                onLoadMore = ::loadMoreHelps,
                onLoadMoreStateChange = { isLoadingMore ->
                    loadingMore = isLoadingMore
                    if (!isLoadingMore && needsRefresh) {
                        needsRefresh = false
                        scope.launch {
                            load(force = true)
                        }
                    }
                },
                loadMoreBottomOffset = (if (showBack) 8 else 88).dp,
            ) { contentModifier ->
                PlaneDemandHelpListContent(
                    modifier = contentModifier,
                    helpList = helpList,
                    hasLoadedOnce = hasLoadedOnce,
                    loadMoreFailed = loadMoreFailed,
                    hasMore = hasMore,
                    repo = repo,
                    listState = listState,
                    pageContentTopPadding = pageContentTopPadding,
                    onHelpClick = { help ->
                        onHelpClick(help, repo, nav, helpListState)
                    },
                    onRetryLoadMore = {
                        loadMoreFailed = false
                    },
                )
            }
        }
        // Clicking sorts pending helps first by their newest record id, descending; all other rows
        // get key 0, and the stable sort keeps their order. Example: pending A (record 50) and B
        // (record 60) give B, A, then the rest unchanged.
        if (pendingReorderHelpIds.isNotEmpty()) {
            Surface(
                onClick = {
                    val pendingIds = pendingReorderHelpIds
                    helpList = helpList.sortedWith(
                        compareByDescending<PlaneDemandHelp> {
                            if (pendingIds.contains(it.id)) latestSocketRecordIds[it.id] ?: 0L else 0L
                        },
                    )
                    repo.replaceCachedHelpList(helpList)
                    pendingReorderHelpIds = emptySet()
                    scope.launch {
                        listState.scrollToItem(0)
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = pageContentTopPadding + 8.dp),
                shape = CircleShape,
                color = GrassColors.themeColor,
                contentColor = GrassColors.inverseTextColor,
            ) {
                Text("更新")
            }
        }
    }
}

// Loads page 1; a refresh asked for while a load runs is run after it (see needsRefresh).
internal suspend fun load(
    repo: PlaneDemandRepository,
    pageSize: Int,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    needsRefreshState: MutableState<Boolean>,
    loadMoreFailedState: MutableState<Boolean>,
    list: MutableState<List<PlaneDemandHelp>>,
    currentPageState: MutableIntState,
    hasMoreState: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    force: Boolean,
) {
    var loading by loadingState
    val loadingMore by loadingMoreState
    var needsRefresh by needsRefreshState
    var loadMoreFailed by loadMoreFailedState
    var helpList by list
    var currentPage by currentPageState
    var hasMore by hasMoreState
    var hasLoadedOnce by loaded
    // Concurrent requests are only recorded; the running load loop or the load-more end handler
    // runs them later.
    if (loading || loadingMore) {
        needsRefresh = true
        return
    }
    // Only the first pass uses the caller's force flag; every replayed pass forces a refresh.
    var forceRefresh = force
    // Repeat while another refresh was requested during the running one.
    while (true) {
        needsRefresh = false
        loading = true
        loadMoreFailed = false
        when (val result = repo.helpList(page = 1, limit = pageSize, forceRefresh = forceRefresh)) {
            is RepoResult.Success -> {
                // Success replaces the whole list with page 1, dropping appended pages, and resets
                // paging from the response.
                helpList = result.data.helps
                currentPage = result.data.page
                hasMore = result.data.hasMore
                loadMoreFailed = false
            }
            is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
        }
        // Set even after an error, so the UI leaves its initial not-loaded state.
        hasLoadedOnce = true
        loading = false
        // needsRefresh may have been set by the socket or another load call while the repository
        // call was suspended; if so, the loop runs again.
        if (!needsRefresh) return
        forceRefresh = true
    }
}

/**
 * Fetches the page after currentPage and appends its rows, updating the cache and paging on
 * success.
 */
internal suspend fun loadMoreHelps(
    repo: PlaneDemandRepository,
    pageSize: Int,
    loadingState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    loadMoreFailedState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    list: MutableState<List<PlaneDemandHelp>>,
) {
    val loading by loadingState
    var hasMore by hasMoreState
    var loadMoreFailed by loadMoreFailedState
    var currentPage by currentPageState
    var helpList by list
    // Does nothing while a page-1 load runs or when the last response said no more pages exist.
    if (loading || !hasMore) return
    loadMoreFailed = false
    val nextPage = currentPage + 1
    when (val result = repo.helpList(page = nextPage, limit = pageSize)) {
        is RepoResult.Success -> {
            // Set.add returns false for ids already seen, so rows already in the list (for
            // example, ones shifted by socket inserts) and duplicates within the page are dropped.
            val existingIds = helpList.mapTo(mutableSetOf()) { it.id }
            helpList = helpList + result.data.helps.filter { existingIds.add(it.id) }
            repo.replaceCachedHelpList(helpList)
            currentPage = result.data.page
            hasMore = result.data.hasMore
            loadMoreFailed = false
        }
        is RepoResult.Error -> {
            // The list and currentPage stay unchanged, so the same page is requested on the next
            // load-more; the content's retry only clears this flag.
            loadMoreFailed = true
        }
    }
}

/**
 * Muted, centred one-line status text shown under the list, with vertical padding.
 */
@Composable
internal fun PlaneDemandHelpPaginationFooter(text: String) {
    Text(
        text = text,
        color = GrassColors.mutedTextColor,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
    )
}

/**
 * One conversation card: merchant name (falling back to "商家"), a time from lastMessageAt, then
 * updatedAt, then createdAt, the last message on one line (falling back to "暂无消息"), and an unread
 * badge shown only when the count is above zero.
 */
@Composable
internal fun PlaneDemandHelpRow(
    help: PlaneDemandHelp,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = GrassColors.surfaceColor,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
        ) {
            // Round tinted avatar with a small solid dot in its centre.
            Surface(
                shape = CircleShape,
                color = GrassColors.themeColor.copy(alpha = 0.14f),
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(42.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(GrassColors.themeColor),
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row {
                    Text(
                        text = help.merchantName.ifBlank { "商家" },
                        color = GrassColors.primaryTextColor,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = RelativeTimeFormatter.messageTime(
                            help.lastMessageAt.ifBlank { help.updatedAt.ifBlank { help.createdAt } },
                        ),
                        color = GrassColors.mutedTextColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    text = help.lastMessage.ifBlank { "暂无消息" },
                    color = GrassColors.mutedTextColor,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (help.userUnreadCount > 0) {
                Surface(
                    shape = CircleShape,
                    color = GrassColors.errorColor,
                ) {
                    Text(
                        text = help.userUnreadCount.toString(),
                        color = GrassColors.inverseTextColor,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
