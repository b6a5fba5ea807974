/*
 * Renders the support chat screen and keeps its message timeline in step with the server. The page
 * seeds several MutableState holders from the repository's cached transcript and snapshot. It then
 * passes those same holders into top-level helpers, which change them and, in most cases, end by
 * writing the whole timeline back to the cache through persistTimeline. Data arrives by three
 * paths: a full transcript refresh after the first frame, socket events applied by
 * handleCustomerServiceSocketEvent, and a polling loop that runs only while the socket is
 * disconnected. The socket is connected only once the timeline counts as synchronized, and user
 * actions (send, summon, close, load older) launch on the composition's coroutine scope.
 */
package com.renrira.grass.feature.customerService

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassLayout
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.data.customerService.CustomerServiceResult
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceIdleWarningChange
import com.renrira.grass.domain.customerService.CustomerServiceMessage
import com.renrira.grass.domain.customerService.CustomerServiceTranscript

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Messages revealed per history page, both for the initial view and for each pull-to-refresh step;
 * also the page size asked of the transcript endpoint when fetching older messages.
 */
private const val HISTORY_PAGE_SIZE = 30
/**
 * Caps the fetch rounds of one syncMessages call, so a single call reads at most 20 × 500 = 10,000
 * messages.
 */
private const val MAX_SYNC_PAGES = 20
private const val MESSAGE_PAGE_SIZE = 500
/**
 * Polling period of the fallback loop that runs while the socket reports disconnected.
 */
private const val SOCKET_FALLBACK_SYNC_INTERVAL_MILLIS = 60_000L
/**
 * Wait after the socket is seen as disconnected before the fallback loop does its first sync.
 */
private const val SOCKET_RECONNECT_GRACE_MILLIS = 5_000L

/**
 * Bundles the five timeline holders into one CustomerServiceTranscript and hands it to
 * cacheTranscript, which the page reads back through cachedTranscript on its next start. With no
 * snapshot, the cached current is null and the queue position is 0.
 */
private fun persistTimeline(
    repository: CustomerServiceRepository,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    hasMore: MutableState<Boolean>
) {
    repository.cacheTranscript(
        CustomerServiceTranscript(
            conversations = conversations.value,
            messages = messages.value,
            current = snapshot.value?.conversation,
            queuePosition = snapshot.value?.queuePosition ?: 0L,
            hasMore = hasMore.value
        )
    )
}

private fun upsertConversation(
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMore: MutableState<Boolean>,
    conversation: CustomerServiceConversation,
    queuePosition: Long = 0
) {
    // Drops any entry with the same id and appends the new one, then re-sorts by createdAt and
    // then by id, so an update never duplicates a conversation. For example, ids [3, 5] receiving
    // an updated 3 become [5, 3] and are sorted back to [3, 5].
    conversations.value = (conversations.value.filterNot { it.id == conversation.id } + conversation)
        .sortedWith(compareBy<CustomerServiceConversation>({ it.createdAt }, { it.id }))
    // A sendable conversation always becomes the snapshot. A non-sendable one clears the snapshot
    // only when it is that same conversation, so an end event for an old conversation leaves a
    // different active snapshot alone.
    snapshot.value = if (conversation.canSend) {
        CustomerServiceConversationSnapshot(conversation, queuePosition)
    } else {
        snapshot.value?.takeIf { it.conversation.id != conversation.id }
    }
    persistTimeline(repository, conversations, messages, snapshot, hasMore)
}

private fun applyMessages(
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    visibleCount: MutableState<Int>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    hasMore: MutableState<Boolean>,
    incoming: List<CustomerServiceMessage>
) {
    // Grows the visible window by the net growth of the merged list, so newly merged messages show
    // without hiding the ones already on screen. For example, with 30 of 80 visible, a merge that
    // yields 82 shows 32. If the merge only updates existing entries (same size), added is 0 and
    // the window stays put.
    val previousCount = messages.value.size
    messages.value = repository.mergeTimeline(messages.value, incoming)
    // Clamped at 0 in case the merge returns a shorter list than before.
    val added = (messages.value.size - previousCount).coerceAtLeast(0)
    if (added > 0) visibleCount.value = (visibleCount.value + added).coerceAtMost(messages.value.size)
    persistTimeline(repository, conversations, messages, snapshot, hasMore)
}

private fun applyTranscript(
    repository: CustomerServiceRepository,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMore: MutableState<Boolean>,
    visibleCount: MutableState<Int>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    transcript: CustomerServiceTranscript
) {
    // Conversations are replaced wholesale from the server, while messages are merged with what is
    // already held, so local pending messages can survive a refresh.
    conversations.value = transcript.conversations
    val previousCount = messages.value.size
    messages.value = repository.mergeTimeline(messages.value, transcript.messages)
    val added = (messages.value.size - previousCount).coerceAtLeast(0)
    hasMore.value = transcript.hasMore
    // A window of 0, or one that has not grown past a single page, is reset to the last page (at
    // most 30). A window the user has widened beyond one page by loading history keeps its size
    // plus the added count: 90 visible, with 3 merged in, gives 93, capped at the list size.
    visibleCount.value = if (visibleCount.value == 0) {
        minOf(HISTORY_PAGE_SIZE, messages.value.size)
    } else if (visibleCount.value > HISTORY_PAGE_SIZE) {
        (visibleCount.value + added).coerceAtMost(messages.value.size)
    } else {
        minOf(HISTORY_PAGE_SIZE, messages.value.size)
    }
    // Only a current conversation with a positive id that can still send yields a snapshot;
    // anything else clears it, which disables the input bar.
    snapshot.value = transcript.current
        ?.takeIf { it.id > 0L && it.canSend }
        ?.let { CustomerServiceConversationSnapshot(it, transcript.queuePosition) }
    persistTimeline(repository, conversations, messages, snapshot, hasMore)
}

/**
 * Incrementally fetches messages of one conversation after the highest known sequence and merges
 * each page through applyMessages. Each page's cursor is the largest MessageSeqNextSelector value
 * above the current cursor. For example, a cursor of 120 and a full page of 500 whose largest
 * value is 640 move the cursor to 640; a following page of 37 items ends the loop. The loop also
 * ends on an error, on a page that does not advance the cursor, or after MAX_SYNC_PAGES rounds.
 */
internal suspend fun syncMessages(
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    visibleCount: MutableState<Int>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    hasMore: MutableState<Boolean>,
    conversationId: Long,
    fullRepair: Boolean = false
) {
    // A non-positive id means no server-side conversation exists yet, so there is nothing to
    // fetch.
    if (conversationId <= 0) return
    // fullRepair starts from sequence 0 and refetches the whole conversation; otherwise the cursor
    // starts after the highest positive value found among this conversation's held messages, or 0
    // if there are none.
    var afterSeq = if (fullRepair) {
        0L
    } else {
        messages.value.asSequence()
            .filter { it.conversationId == conversationId }
            .map(MessageSeqAfterSelector)
            .filter { it > 0L }
            .maxOrNull() ?: 0L
    }
    repeat(MAX_SYNC_PAGES) {
        when (val result = repository.messages(conversationId, afterSeq, MESSAGE_PAGE_SIZE)) {
            is CustomerServiceResult.Success -> {
                applyMessages(
                    repository,
                    messages,
                    visibleCount,
                    conversations,
                    snapshot,
                    hasMore,
                    result.data
                )
                val nextSeq = result.data.asSequence()
                    .map(MessageSeqNextSelector)
                    .filter { it > afterSeq }
                    .maxOrNull() ?: afterSeq
                // The nextSeq check stops a page that would repeat the same cursor from looping
                // until the page cap is reached.
                if (result.data.size < MESSAGE_PAGE_SIZE || nextSeq <= afterSeq) return
                afterSeq = nextSeq
            }

            is CustomerServiceResult.Error -> return
        }
    }
}

/**
 * Resends this conversation's messages that have no server id (id ≤ 0) but do have a client id and
 * non-blank text, which is the shape sendMessage gives its optimistic entries. Sends run one at a
 * time. A success merges the server's reply, and a failure merges a copy marked DELIVERY_FAILED,
 * which keeps it eligible for the next retry. The candidates are filtered once before the loop, so
 * messages merged during the loop are not retried in the same pass.
 */
private suspend fun retryPendingMessages(
    messages: MutableState<List<CustomerServiceMessage>>,
    repository: CustomerServiceRepository,
    visibleCount: MutableState<Int>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    hasMore: MutableState<Boolean>,
    conversationId: Long
) {
    messages.value
        .filter {
            it.conversationId == conversationId &&
                it.id <= 0 &&
                it.clientMessageId.isNotBlank() &&
                it.text.isNotBlank()
        }
        .forEach { pending ->
            when (
                val retry = repository.send(
                    conversationId,
                    pending.clientMessageId,
                    pending.text,
                    pending.replyMessageId
                )
            ) {
                is CustomerServiceResult.Success -> applyMessages(
                    repository,
                    messages,
                    visibleCount,
                    conversations,
                    snapshot,
                    hasMore,
                    listOf(retry.data)
                )

                is CustomerServiceResult.Error -> applyMessages(
                    repository,
                    messages,
                    visibleCount,
                    conversations,
                    snapshot,
                    hasMore,
                    listOf(pending.copy(deliveryState = CustomerServiceMessage.DELIVERY_FAILED))
                )
            }
        }
}

/**
 * Fetches the full transcript and applies it. Only if the server's current conversation can send
 * are that conversation's pending messages retried. showFailure gates the error toast: the page
 * passes false when cached content is already shown, and synchronizeActiveConversation always
 * passes false.
 */
private suspend fun refreshTimeline(
    repository: CustomerServiceRepository,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMore: MutableState<Boolean>,
    visibleCount: MutableState<Int>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    showFailure: Boolean = true
) {
    when (val result = repository.transcript()) {
        is CustomerServiceResult.Success -> {
            applyTranscript(
                repository,
                conversations,
                messages,
                hasMore,
                visibleCount,
                snapshot,
                result.data
            )
            result.data.current
                ?.takeIf { it.canSend }
                ?.let {
                    retryPendingMessages(
                        messages,
                        repository,
                        visibleCount,
                        conversations,
                        snapshot,
                        hasMore,
                        it.id
                    )
                }
        }

        is CustomerServiceResult.Error ->
            if (showFailure) ToastTopUtil.pop(result.message, error = true)
    }
}

private suspend fun synchronizeActiveConversation(
    repository: CustomerServiceRepository,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMore: MutableState<Boolean>,
    visibleCount: MutableState<Int>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    conversationId: Long
) {
    // Any failure to read the current conversation ends the sync silently; the fallback loop or
    // the next socket connection will call again.
    val currentResult = repository.current()
    if (currentResult !is CustomerServiceResult.Success) return
    val current = currentResult.data.conversation
    // If the server now reports a different conversation, or this one can no longer send, a quiet
    // full refresh replaces the timeline so the change is reflected instead of syncing a stale
    // conversation.
    if (current.id != conversationId || !current.canSend) {
        refreshTimeline(repository, conversations, messages, hasMore, visibleCount, snapshot, false)
        return
    }
    // Refreshes the stored conversation and its queue position before syncing messages.
    upsertConversation(
        conversations,
        snapshot,
        repository,
        messages,
        hasMore,
        current,
        currentResult.data.queuePosition
    )
    syncMessages(repository, messages, visibleCount, conversations, snapshot, hasMore, conversationId)
    // syncMessages suspends, and socket events may change the snapshot meanwhile. Pending messages
    // are retried only if the snapshot still refers to this conversation.
    if (snapshot.value?.conversation?.id != conversationId) return
    retryPendingMessages(messages, repository, visibleCount, conversations, snapshot, hasMore, conversationId)
}

/**
 * Serves pull-to-refresh in two stages. While messages are held but hidden, it reveals up to a
 * page of them without any network call: with 75 held and 30 visible, one pull shows 60 and the
 * next shows 75. Only when everything held is visible does it page back on the server, using the
 * smallest positive message id as the cursor.
 */
private suspend fun loadOlderMessages(
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    visibleCount: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>
) {
    val hiddenCount = messages.value.size - visibleCount.value
    if (hiddenCount > 0) {
        visibleCount.value += minOf(HISTORY_PAGE_SIZE, hiddenCount)
        return
    }
    if (!hasMore.value) {
        ToastTopUtil.pop("没有更多消息了")
        return
    }
    val beforeId = messages.value.asSequence()
        .map(MessageIdSelector)
        .filter { it > 0L }
        .minOrNull()
    // With no positive id there is nothing server-side to page back from, so hasMore is turned off
    // and persisted, and the next pull shows the no-more toast immediately.
    if (beforeId == null) {
        hasMore.value = false
        persistTimeline(repository, conversations, messages, snapshot, hasMore)
        ToastTopUtil.pop("没有更多消息了")
        return
    }

    when (val result = repository.transcript(beforeId, HISTORY_PAGE_SIZE)) {
        is CustomerServiceResult.Success -> {
            val oldCount = messages.value.size
            val older = result.data
            conversations.value = older.conversations
            // Here the fetched older messages are the first argument to mergeTimeline and the held
            // ones the second, the reverse of the order used by the other merges.
            messages.value = repository.mergeTimeline(older.messages, messages.value)
            val added = (messages.value.size - oldCount).coerceAtLeast(0)
            // The window grows by everything added, so the fetched older page appears at once
            // above the messages already shown.
            visibleCount.value = (visibleCount.value + added).coerceAtMost(messages.value.size)
            hasMore.value = older.hasMore
            snapshot.value = older.current
                ?.takeIf { it.id > 0L && it.canSend }
                ?.let { CustomerServiceConversationSnapshot(it, older.queuePosition) }
            persistTimeline(repository, conversations, messages, snapshot, hasMore)
            // The no-more toast appears only when the fetch brought nothing new and the server
            // also reports no further history.
            if (added == 0 && !hasMore.value) ToastTopUtil.pop("没有更多消息了")
        }

        is CustomerServiceResult.Error -> ToastTopUtil.pop(result.message, error = true)
    }
}

@Composable
fun CustomerServicePage(
    nav: NavController,
    repo: CustomerServiceRepository,
    api: ApiClient
) {
    // Both cache reads happen once per repository instance, so recompositions do not reread
    // storage.
    val cachedSnapshot = remember(repo) { repo.cachedSnapshot() }
    val cachedTranscript = remember(repo) { repo.cachedTranscript() }
    // The transcript's current conversation wins. The cached snapshot's conversation is used only
    // as a fallback, and only if it can still send.
    val cachedCurrent = cachedTranscript?.current ?: cachedSnapshot?.conversation?.takeIf { it.canSend }
    val snapshot = remember(repo) {
        mutableStateOf(
            cachedCurrent?.let {
                CustomerServiceConversationSnapshot(
                    conversation = it,
                    queuePosition = cachedTranscript?.queuePosition
                        ?: cachedSnapshot?.queuePosition ?: 0
                )
            }
        )
    }
    val messages = remember(repo) {
        mutableStateOf(
            cachedTranscript?.messages ?: cachedCurrent?.let { repo.cachedMessages(it.id) }.orEmpty()
        )
    }
    val conversations = remember(repo) {
        mutableStateOf(cachedTranscript?.conversations ?: listOfNotNull(cachedSnapshot?.conversation))
    }
    // Starts with the newest page visible: 80 cached messages give a window of 30, and 12 give 12.
    val visibleMessageCount =
        remember(repo) { mutableStateOf(minOf(HISTORY_PAGE_SIZE, messages.value.size)) }
    val hasMoreMessages = remember(repo) {
        mutableStateOf(cachedTranscript?.hasMore ?: false)
    }
    val input = remember { mutableStateOf("") }
    // With a cached transcript the page counts as synchronized at once and skips the loading
    // label. This also lets the socket connect before the first server refresh finishes.
    val isTimelineSynchronized = remember { mutableStateOf(cachedTranscript != null) }
    val isTimelineLoading = remember { mutableStateOf(cachedTranscript == null) }
    val isAgentLaunching = remember { mutableStateOf(false) }
    val isClosePromptVisible = remember { mutableStateOf(false) }
    val isConversationEnding = remember { mutableStateOf(false) }
    val isSocketConnected = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    val navigationBottom = WindowInsets.navigationBars.getBottom(density)
    // 消息区底部留白：至少 240dp，否则取键盘与导航栏中较高者再加 152dp。
    val chatBottomSpacer = maxOf(
        240.dp,
        with(density) { maxOf(imeBottom, navigationBottom).toDp() } + 152.dp
    )
    // The keyboard counts as open only when the IME inset exceeds the navigation-bar inset, since
    // both are measured from the same bottom edge.
    val isKeyboardVisible = imeBottom > navigationBottom
    val contentTopPadding = grassPageContentTopPadding()
    val current = snapshot.value?.conversation
    val canSend = current?.canSend == true
    // displayedMessages is the newest visibleMessageCount messages, and it is the only slice the
    // list renders.
    val displayedMessages =
        messages.value.takeLast(minOf(visibleMessageCount.value, messages.value.size))
    val displayedConversationIds = displayedMessages.map { it.conversationId }.toSet()
    // The current conversation is kept even without displayed messages, so a freshly opened
    // conversation suppresses the empty-state label.
    val displayedConversations = conversations.value.filter {
        it.id in displayedConversationIds || it.id == current?.id
    }

    // Enabled only while the keyboard is visible, so the first back press closes the keyboard and
    // a later one falls through to normal navigation.
    BackHandler(enabled = isKeyboardVisible) {
        keyboard?.hide()
        focus.clearFocus()
    }

    // The socket is rebuilt whenever the current id or its canSend flag changes, and it exists
    // only for a sendable conversation with a positive id. Its message callback captures
    // current.id, which the event handler uses to drop events for other conversations.
    val socket = remember(api, current?.id, current?.canSend) {
        if (current?.canSend == true && current.id > 0) {
            CustomerServiceSocket(
                api = api,
                onMessage = { raw ->
                    handleCustomerServiceSocketEvent(
                        current.id,
                        repo,
                        messages,
                        visibleMessageCount,
                        conversations,
                        snapshot,
                        hasMoreMessages,
                        raw
                    )
                },
                onError = { },
                onConnectionStateChanged = { isSocketConnected.value = it }
            )
        } else {
            null
        }
    }
    // Keyed on the socket instance, so replacing it (or switching to null) disposes the previous
    // effect before the new one starts.
    DisposableEffect(socket) {
        CustomerServiceSocketDisposable(socket)
    }
    // 等待首帧后稍作延迟，再从服务端刷新时间线。
    LaunchedEffect(repo) {
        withFrameNanos { }
        delay(180)
        refreshTimeline(
            repo,
            conversations,
            messages,
            hasMoreMessages,
            visibleMessageCount,
            snapshot,
            showFailure = cachedTranscript == null
        )
        // Both flags are set whether or not the refresh succeeded, so the loading label always
        // clears and the socket-connect effect is always released.
        isTimelineSynchronized.value = true
        isTimelineLoading.value = false
    }
    // 时间线就绪后再连接 Socket。
    LaunchedEffect(socket, isTimelineSynchronized.value) {
        // Resets the flag on every key change, so the sync and fallback effects treat a new socket
        // as disconnected until it reports otherwise.
        isSocketConnected.value = false
        if (!isTimelineSynchronized.value) return@LaunchedEffect
        delay(80)
        socket?.connect()
    }
    // Socket 连上后同步一次当前会话。
    LaunchedEffect(isSocketConnected.value, current?.id, isTimelineSynchronized.value) {
        val conversationId = current?.id ?: return@LaunchedEffect
        // The one-shot sync runs only for a synchronized, connected, sendable conversation with a
        // positive id. Because the effect is keyed on the connection flag, it runs again after
        // every reconnect and catches up on whatever was missed.
        if (!isTimelineSynchronized.value ||
            !isSocketConnected.value ||
            conversationId <= 0L ||
            current.canSend != true
        ) return@LaunchedEffect
        synchronizeActiveConversation(
            repo,
            conversations,
            messages,
            hasMoreMessages,
            visibleMessageCount,
            snapshot,
            conversationId
        )
    }
    // Socket 未连接期间定时同步当前会话并重连；连接恢复后停止。
    LaunchedEffect(socket, isSocketConnected.value, current?.id, isTimelineSynchronized.value) {
        val conversationId = current?.id ?: return@LaunchedEffect
        // The mirror image of the previous guard: this loop starts only while the socket is
        // disconnected.
        if (!isTimelineSynchronized.value ||
            isSocketConnected.value ||
            conversationId <= 0L ||
            current.canSend != true
        ) return@LaunchedEffect
        delay(SOCKET_RECONNECT_GRACE_MILLIS)
        // For example, after a disconnect the first poll comes after 5 s and later polls every 60
        // s. The loop stops when the socket reports connected or the snapshot moves to another
        // conversation; any key change also cancels this effect and restarts it.
        while (!isSocketConnected.value && snapshot.value?.conversation?.id == conversationId) {
            synchronizeActiveConversation(
                repo,
                conversations,
                messages,
                hasMoreMessages,
                visibleMessageCount,
                snapshot,
                conversationId
            )
            socket?.connect()
            delay(SOCKET_FALLBACK_SYNC_INTERVAL_MILLIS)
        }
    }
    val lastMessage = messages.value.lastOrNull()
    // The effect below re-runs when a new newest message arrives, when its key changes, or when
    // the keyboard inset changes, so opening the keyboard also scrolls to the bottom.
    val lastKey = lastMessage?.stableKey(messages.value.lastIndex)
    LaunchedEffect(lastKey, imeBottom) {
        // 滚动到最新一条，稍后再按最新的条目数校正一次。
        delay(40)
        // The list's own item count is used rather than the message count because the list may
        // also hold a label item above the messages.
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex < 0) return@LaunchedEffect
        listState.scrollToItem(lastIndex)
        delay(140)
        // The second pass catches items that were added or measured during the first delay.
        val settledIndex = listState.layoutInfo.totalItemsCount - 1
        if (settledIndex >= 0) listState.scrollToItem(settledIndex)
    }

    GrassPage(
        title = "客服咨询",
        onBack = { nav.popBackStack() },
        content = {
            GrassPullRefresh(
                enabled = isTimelineSynchronized.value,
                onRefresh = {
                    loadOlderMessages(
                        repo,
                        messages,
                        visibleMessageCount,
                        hasMoreMessages,
                        conversations,
                        snapshot
                    )
                }
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        top = contentTopPadding,
                        start = GrassLayout.pageGutter,
                        end = GrassLayout.pageGutter,
                        bottom = chatBottomSpacer
                    ),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // The loading label replaces the empty-state label. When nothing is displayed,
                    // the label reads as "no session" only if no messages exist at all, and as
                    // "history" otherwise.
                    if (isTimelineLoading.value) {
                        item { CustomerServiceTimelineLabel("正在加载历史会话…") }
                    } else if (displayedConversations.isEmpty()) {
                        item {
                            CustomerServiceTimelineLabel(
                                if (messages.value.isEmpty()) "当前没有人工客服会话" else "历史消息"
                            )
                        }
                    }

                    itemsIndexed(
                        items = displayedMessages,
                        key = { index, message -> message.stableKey(index) }
                    ) { index, message ->
                        val previous = displayedMessages.getOrNull(index - 1)
                        val conversation = displayedConversations.find {
                            it.id == message.conversationId
                        }
                        // A 1-based position in the conversations list, e.g. the third entry gives
                        // 3, or null when the message's conversation is not listed; the divider
                        // receives 0 in that case and shows its generic title.
                        val conversationIndex = conversations.value.indexOfFirst {
                            it.id == message.conversationId
                        }.takeIf { it >= 0 }?.plus(1)
                        // A divider opens each run of consecutive messages from the same
                        // conversation, including the first displayed message.
                        if (previous == null || previous.conversationId != message.conversationId) {
                            CustomerServiceSessionDivider(conversation, conversationIndex ?: 0)
                        }
                        CustomerServiceMessageRow(
                            message = message,
                            conversation = conversation,
                            conversationIndex = conversationIndex
                        )
                    }
                }
            }
        },
        bottomBar = {
            CustomerServiceInputBar(
                value = input.value,
                onValueChange = { input.value = it },
                onSend = {
                    sendMessage(
                        scope,
                        input,
                        snapshot,
                        repo,
                        messages,
                        visibleMessageCount,
                        conversations,
                        hasMoreMessages
                    )
                },
                onFocus = {
                    scope.launch { scrollToEnd(listState) }
                },
                enabled = canSend,
                placeholder = "想跟TA说点什么……",
                leading = if (canSend) {
                    {
                        // While the conversation can send, the leading slot shows its status and
                        // the end-service button. The button only opens the confirmation dialog
                        // and is ignored while an end request is in flight.
                        CustomerServiceEndServiceBar(
                            snapshot.value,
                            isConversationEnding.value,
                            onClose = {
                                if (!isConversationEnding.value) isClosePromptVisible.value = true
                            }
                        )
                    }
                } else {
                    null
                },
                trailing = if (!canSend) {
                    {
                        // When sending is not possible, the trailing slot shows the status line
                        // and the summon button, which is disabled while a summon is in flight.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 27.dp, top = 10.dp, end = 27.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = customerServiceStatusText(snapshot.value, isTimelineLoading.value),
                                modifier = Modifier.weight(1f),
                                color = GrassColors.mutedTextColor,
                                fontSize = 12.sp
                            )

                            OutlinedButton(
                                onClick = {
                                    summonAgent(
                                        current,
                                        scope,
                                        isAgentLaunching,
                                        repo,
                                        conversations,
                                        snapshot,
                                        messages,
                                        hasMoreMessages,
                                        visibleMessageCount
                                    )
                                },
                                modifier = Modifier.heightIn(min = 44.dp),
                                enabled = !isAgentLaunching.value,
                                shape = GrassButtonDefaults.shape,
                                border = BorderStroke(1.dp, GrassColors.renewBlue),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    text = if (isAgentLaunching.value) "召唤中…" else "召唤人工",
                                    color = GrassColors.renewBlue,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                } else {
                    null
                }
            )
        }
    )

    // While the end request runs, both dismiss and confirm are ignored, so the dialog stays up
    // until closeService finishes. It is hidden only on success; after an error it remains open
    // for another try.
    if (isClosePromptVisible.value) {
        val closeActionTitle = if (isConversationEnding.value) "结束中…" else "结束服务"
        GrassAskCenterPop(
            text = "结束后将不能继续发送消息，本次咨询记录仍会保留在当前对话中。",
            rightText = closeActionTitle,
            leftText = "继续咨询",
            onDismiss = {
                if (!isConversationEnding.value) isClosePromptVisible.value = false
            },
            onConfirm = {
                if (isConversationEnding.value) return@GrassAskCenterPop
                scope.launch {
                    closeService(
                        repo,
                        keyboard,
                        focus,
                        snapshot,
                        isConversationEnding,
                        conversations,
                        messages,
                        hasMoreMessages,
                        input,
                        isClosePromptVisible
                    )
                }
            }
        )
    }
}

/**
 * Does nothing while a summon is running or while the current conversation can already send.
 * Otherwise it opens a conversation, stores it with its queue position, syncs its messages and
 * retries its pending ones, in that order. The launching flag is cleared after either outcome,
 * which re-enables the button.
 */
internal fun summonAgent(
    current: CustomerServiceConversation?,
    scope: CoroutineScope,
    isAgentLaunching: MutableState<Boolean>,
    repository: CustomerServiceRepository,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMoreMessages: MutableState<Boolean>,
    visibleMessageCount: MutableState<Int>
) {
    if (isAgentLaunching.value || current?.canSend == true) return
    scope.launch {
        isAgentLaunching.value = true
        when (val result = repository.open()) {
            is CustomerServiceResult.Success -> {
                val opened = result.data.conversation
                upsertConversation(
                    conversations,
                    snapshot,
                    repository,
                    messages,
                    hasMoreMessages,
                    opened,
                    result.data.queuePosition
                )
                syncMessages(
                    repository,
                    messages,
                    visibleMessageCount,
                    conversations,
                    snapshot,
                    hasMoreMessages,
                    opened.id
                )
                retryPendingMessages(
                    messages,
                    repository,
                    visibleMessageCount,
                    conversations,
                    snapshot,
                    hasMoreMessages,
                    opened.id
                )
                ToastTopUtil.pop("已召唤人工客服，请耐心等候", success = true)
            }

            is CustomerServiceResult.Error -> ToastTopUtil.pop(result.message, error = true)
        }
        isAgentLaunching.value = false
    }
}

/**
 * Sends optimistically. A pending message with a negative clock-based id and a fresh UUID client
 * id is merged and the input cleared before any network call. On success the server's message is
 * merged. On failure the pending copy is marked DELIVERY_FAILED, and because it keeps id ≤ 0 and
 * its client id, retryPendingMessages will send it again later.
 */
internal fun sendMessage(
    scope: CoroutineScope,
    input: MutableState<String>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    visibleMessageCount: MutableState<Int>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    hasMoreMessages: MutableState<Boolean>
) {
    val text = input.value.trim()
    val conversation = snapshot.value?.conversation ?: return
    // Input is trimmed first, so whitespace-only text sends nothing and the input is left as
    // typed.
    if (text.isEmpty() || !conversation.canSend) return
    val clientId = UUID.randomUUID().toString()
    val pending = CustomerServiceMessage(
        id = -System.currentTimeMillis(),
        conversationId = conversation.id,
        clientMessageId = clientId,
        senderType = CustomerServiceMessage.SENDER_USER,
        createdAt = customerServiceApiTimestamp(),
        text = text,
        deliveryState = CustomerServiceMessage.DELIVERY_SENDING
    )
    applyMessages(
        repository,
        messages,
        visibleMessageCount,
        conversations,
        snapshot,
        hasMoreMessages,
        listOf(pending)
    )
    input.value = ""
    scope.launch {
        when (val result = repository.send(conversation.id, clientId, text)) {
            is CustomerServiceResult.Success -> applyMessages(
                repository,
                messages,
                visibleMessageCount,
                conversations,
                snapshot,
                hasMoreMessages,
                listOf(result.data)
            )

            is CustomerServiceResult.Error -> {
                applyMessages(
                    repository,
                    messages,
                    visibleMessageCount,
                    conversations,
                    snapshot,
                    hasMoreMessages,
                    listOf(pending.copy(deliveryState = CustomerServiceMessage.DELIVERY_FAILED))
                )
                ToastTopUtil.pop("发送失败，恢复网络后会自动重试", error = true)
            }
        }
    }
}

/**
 * Ends the current conversation when it can still send and no close is already running. The
 * returned conversation goes through upsertConversation. When that conversation can no longer
 * send, the snapshot for it is cleared, which turns off canSend and swaps the bottom bar to the
 * summon controls.
 */
internal suspend fun closeService(
    repository: CustomerServiceRepository,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    isConversationEnding: MutableState<Boolean>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    hasMoreMessages: MutableState<Boolean>,
    input: MutableState<String>,
    isClosePromptVisible: MutableState<Boolean>
) {
    val conversation = snapshot.value?.conversation ?: return
    if (!conversation.canSend || isConversationEnding.value) return
    isConversationEnding.value = true
    when (val result = repository.close(conversation.id)) {
        is CustomerServiceResult.Success -> {
            upsertConversation(
                conversations,
                snapshot,
                repository,
                messages,
                hasMoreMessages,
                result.data
            )
            input.value = ""
            keyboard?.hide()
            focus.clearFocus()
            isClosePromptVisible.value = false
            ToastTopUtil.pop("本次客服服务已结束", success = true)
        }

        is CustomerServiceResult.Error -> ToastTopUtil.pop(result.message, error = true)
    }
    // Reset after both outcomes so the dialog's buttons respond again after an error.
    isConversationEnding.value = false
}

/**
 * Applies one raw socket frame to the timeline. Malformed JSON, a missing data object and unknown
 * event names are all dropped without effect.
 */
internal fun handleCustomerServiceSocketEvent(
    conversationId: Long,
    repository: CustomerServiceRepository,
    messages: MutableState<List<CustomerServiceMessage>>,
    visibleMessageCount: MutableState<Int>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    hasMoreMessages: MutableState<Boolean>,
    raw: String
) {
    val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return
    // org.json's optLong returns 0 for a missing field, so frames without a conversation id pass
    // this check. Only a positive id naming another conversation is dropped: a socket for 42
    // ignores 41 but processes a frame with no id.
    if (payload.optLong("conversation_id").let { it > 0L && it != conversationId }) return
    val data = payload.optJSONObject("data") ?: return
    when (payload.optString("event")) {
        "message.created" -> applyMessages(
            repository,
            messages,
            visibleMessageCount,
            conversations,
            snapshot,
            hasMoreMessages,
            listOf(CustomerServiceMessage.fromJson(data))
        )
        "conversation.accepted", "conversation.ended" ->
            upsertConversation(
                conversations,
                snapshot,
                repository,
                messages,
                hasMoreMessages,
                CustomerServiceConversation.fromJson(data)
            )
        "conversation.idle_warning_started", "conversation.idle_warning_canceled" ->
            CustomerServiceIdleWarningChange.fromJson(data)?.let { change ->
                upsertConversation(
                    conversations,
                    snapshot,
                    repository,
                    messages,
                    hasMoreMessages,
                    change.conversation
                )
                // An idle-warning change may also carry a message, which is merged after the
                // conversation update. A change that fromJson returns as null is ignored entirely.
                change.message?.let {
                    applyMessages(
                        repository,
                        messages,
                        visibleMessageCount,
                        conversations,
                        snapshot,
                        hasMoreMessages,
                        listOf(it)
                    )
                }
            }
    }
}

/**
 * Picks the first matching status in priority order: queued with a known position, queued, active
 * with the agent's display name (a blank name falls back to a generic title), still loading, and
 * finally the summon hint.
 */
internal fun customerServiceStatusText(
    snapshot: CustomerServiceConversationSnapshot?,
    isLoading: Boolean
): String {
    val conversation = snapshot?.conversation
    return when {
        conversation?.isQueued == true && snapshot != null && snapshot.queuePosition > 0L ->
            "正在排队，当前第 ${snapshot.queuePosition} 位，可先发送问题"

        conversation?.isQueued == true -> "正在排队，可先发送您的问题"
        conversation?.isActive == true -> "${conversation.agent?.displayName.orEmpty().ifBlank { "客服" }} 正在为您服务"
        isLoading -> "正在加载咨询记录……"
        else -> "需要帮助时，点击下方“召唤人工”"
    }
}

/**
 * Status line plus a destructive-styled end button; the button's label switches and the button
 * disables while the close is running.
 */
@Composable
internal fun CustomerServiceEndServiceBar(
    snapshot: CustomerServiceConversationSnapshot?,
    isClosingService: Boolean,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 27.dp, top = 10.dp, end = 27.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = customerServiceStatusText(snapshot, isLoading = false),
            modifier = Modifier.weight(1f),
            color = GrassColors.mutedTextColor,
            fontSize = 12.sp
        )

        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.heightIn(min = 44.dp),
            enabled = !isClosingService,
            shape = GrassButtonDefaults.shape,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = GrassColors.errorColor
            ),
            border = BorderStroke(1.dp, GrassColors.errorColor.copy(alpha = 0.58f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                text = if (isClosingService) "结束中…" else "结束服务",
                fontSize = 12.sp
            )
        }
    }
}

@Composable
internal fun CustomerServiceSessionDivider(
    conversation: CustomerServiceConversation?,
    sequence: Int
) {
    // Parts are joined with " · ". For example, sequence 2 with a conversation that has a creation
    // time yields three parts, while sequence 0 with no conversation yields only the generic
    // title.
    val parts = buildList {
        add(if (sequence > 0) "第 $sequence 次人工咨询" else "人工咨询")
        conversation?.let { add(it.stateText) }
        conversation?.createdAt?.takeIf { it.isNotBlank() }?.let {
            add(customerServiceChatTimeText(it))
        }
    }
    CustomerServiceTimelineLabel(parts.joinToString(" · "))
}

/**
 * Centred pill label used for dividers and the loading or empty-state markers in the chat list.
 */
@Composable
internal fun CustomerServiceTimelineLabel(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = GrassColors.mutedTextColor,
            fontSize = 11.sp,
            modifier = Modifier
                .background(GrassColors.subtleShadowColor, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}
