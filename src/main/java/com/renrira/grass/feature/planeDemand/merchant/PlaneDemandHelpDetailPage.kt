/*
 * Runs a merchant conversation screen. History is loaded into a records state, the order or the
 * demand with its quote is fetched for a header card, and a web socket adds records pushed for
 * this conversation. Loaded, pushed and sent records all merge through the repository's
 * mergeAndCacheHelpRecords into the same list. A counter bumped on each socket reconnect, together
 * with historyReady, re-runs the history sync, and the newest record id drives read calls. Sending
 * calls helpSendFirst and adopts the returned conversation when it has an id, which gives the
 * socket filter and the read calls the id they need.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.RelativeTimeFormatter
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassBottomSafePadding
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassTextWebSocket
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One conversation with a merchant: its history (cached first, then the server), new records from
 * the help socket, the card of the order, quote or demand it is about, and the input bar.
 */
@Composable
fun PlaneDemandHelpDetailPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    help: PlaneDemandHelp,
    api: ApiClient,
) {
    // A copy of the argument that send() may replace with the server's conversation, so later
    // reads of ids go through this state rather than help.
    val helpState = remember { mutableStateOf(help) }
    val records = remember { mutableStateOf(emptyList<PlaneDemandHelpRecord>()) }
    // Set by the history loader and used as a key of the sync effect below, so the sync re-runs
    // when it changes.
    val historyReady = remember { mutableStateOf(false) }
    val oldestReached = remember { mutableStateOf(false) }
    val businessDemand = remember { mutableStateOf<PlaneDemandInfo?>(null) }
    val businessQuote = remember { mutableStateOf<PlaneDemandQuote?>(null) }
    val orderDetail = remember { mutableStateOf<PlaneDemandOrderDetail?>(null) }
    val isSocketConnected = remember { mutableStateOf(false) }
    // Counts false-to-true connection changes; each bump restarts the sync effect.
    val socketConnectionVersion = remember { mutableIntStateOf(0) }
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        loadHelpHistory(help, repo, records, historyReady, helpState, oldestReached)
    }
    LaunchedEffect(Unit) {
        // An order number takes precedence, and the demand and its quotes are fetched only without
        // one; failed requests leave the card's data null.
        if (help.orderNo.isNotBlank()) {
            (repo.orderDetail(help.orderNo) as? RepoResult.Success)?.let { orderDetail.value = it.data }
        } else if (help.demandNo.isNotBlank()) {
            (repo.detail(help.demandNo) as? RepoResult.Success)?.data?.let { (demand, quotes) ->
                businessDemand.value = demand
                // A blank quoteNo matches nothing, so no quote is picked even if one also has a
                // blank number.
                businessQuote.value = quotes.firstOrNull { it.quoteNo == help.quoteNo && help.quoteNo.isNotBlank() }
            }
        }
    }

    // The help socket pushes every new record of the user's conversations; this page keeps those
    // of its own conversation.
    val socket = remember(api) {
        // Remembered per ApiClient, so recomposition reuses one socket; text that fails to parse
        // as JSON becomes null and is ignored, as is any event for another conversation or one
        // arriving while the page has no positive id.
        GrassTextWebSocket(
            api = api,
            urlProvider = { api.grassWebSocketUrl("/v1/plane_demand/help/list/ws") },
            onMessage = { text ->
                val message = runCatching { JSONObject(text) }.getOrNull()
                val helpId = helpState.value.id
                if (message?.optString("event_type") == "message" && helpId > 0L && message.optLong("help_id") == helpId) {
                    // A pushed record goes through the same merge and cache call as loaded and
                    // sent records.
                    records.value = repo.mergeAndCacheHelpRecords(helpId, records.value, listOf(PlaneDemandHelpRecord.fromJson(message)))
                }
            },
            onConnectionStateChanged = {
                // Each reconnect fetches what was missed while disconnected (helpDetailHistorySync).
                if (it && !isSocketConnected.value) socketConnectionVersion.intValue += 1
                isSocketConnected.value = it
            },
        )
    }
    // Ties the socket's cleanup to this composition through SocketDisposableEffect.
    DisposableEffect(socket) { SocketDisposableEffect(socket) }
    // Restarts when session-token presence changes at a recomposition; without a token no
    // connection is kept up.
    LaunchedEffect(socket, api.hasSessionToken()) {
        if (api.hasSessionToken()) maintainSocketConnection(socket, isSocketConnected)
    }
    // Re-runs on every reconnect bump and whenever historyReady changes.
    LaunchedEffect(socketConnectionVersion.intValue, historyReady.value) {
        helpDetailHistorySync(repo, socketConnectionVersion, historyReady, helpState, records)
    }

    // Everything shown is read: the server's unread count follows the newest record on screen.
    val lastRecordId = records.value.maxOfOrNull { it.id } ?: 0L
    // Keyed on both ids, so a newly adopted conversation id or a newer record each triggers one
    // read call.
    LaunchedEffect(helpState.value.id, lastRecordId) {
        if (helpState.value.id > 0L && lastRecordId > 0L) repo.helpRead(helpState.value.id, lastRecordId)
    }
    // Keyed on the count only, so a merge that replaces a record without changing the size does
    // not scroll.
    LaunchedEffect(records.value.size) {
        if (records.value.isNotEmpty()) listState.scrollToItem(records.value.lastIndex)
    }

    // Every message goes through send_first, the only send call; the server keys it on the
    // client message id.
    fun send() {
        // Whitespace-only input is discarded and never sent.
        val text = input.trim()
        if (text.isEmpty()) return
        // Cleared before the request so the field is free while sending; an error puts the trimmed
        // text back.
        input = ""
        // The conversation is captured before launching, so the ids sent are those current at the
        // tap.
        val current = helpState.value
        scope.launch {
            // A new UUID on each call means a resend after an error goes out under a different
            // client message id.
            val result = repo.helpSendFirst(
                current.merchantId, current.demandNo, current.quoteNo, current.orderNo, UUID.randomUUID().toString(), text,
            )
            when (result) {
                is RepoResult.Success -> {
                    // Only a positive returned id replaces the state, so a reply without one keeps
                    // the conversation the page already has.
                    if (result.data.help.id > 0L) helpState.value = result.data.help
                    // Merged under helpState's id after the update above, so a first message is
                    // cached under the newly created conversation.
                    records.value = repo.mergeAndCacheHelpRecords(helpState.value.id, records.value, listOf(result.data.record))
                }
                is RepoResult.Error -> {
                    input = text
                    ToastTopUtil.pop(result.message, isError = true)
                }
            }
        }
    }

    val pageTop = grassPageContentTopPadding()
    // Based on the initial argument, so the space for the card is fixed by the conversation the
    // page opened with, not by one returned from send().
    val hasBusinessCard = help.orderNo.isNotBlank() || help.demandNo.isNotBlank()
    GrassPage(
        title = helpState.value.merchantName.ifBlank { "商家" },
        onBack = { nav.popBackStack() },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GrassColors.surfaceColor)
                    .imePadding()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = grassBottomSafePadding(8.dp)),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hint shows only while input is empty; field() is composed either way, so
                // typing and the cursor keep working.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier
                        .weight(1f)
                        .background(GrassColors.inputSurfaceColor, RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = GrassColors.primaryTextColor, fontSize = 14.sp),
                    maxLines = 4,
                    decorationBox = { field ->
                        if (input.isEmpty()) Text("请输入消息", color = GrassColors.placeholderTextColor, fontSize = 14.sp)
                        field()
                    },
                )
                // Enabled only for non-blank input, matching the trim check in send().
                GrassBottomButton(text = "发送", height = 40.dp, fontSize = 14.sp, enabled = input.isNotBlank(), onClick = ::send)
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            // Messages start 96dp below the page top when a business card is drawn there and 8dp
            // below it otherwise; 72dp is kept clear at the bottom for the input bar.
            with(
                PlaneDemandHelpDetailBoxContent(
                    messageTopPadding = pageTop + if (hasBusinessCard) 96.dp else 8.dp,
                    listState = listState,
                    hasBusinessCard = hasBusinessCard,
                    businessCardTopPadding = pageTop,
                    records = records,
                    help = helpState,
                    businessDemand = businessDemand,
                    businessQuote = businessQuote,
                    orderDetail = orderDetail,
                    chatBottomSpacer = 72.dp,
                    nav = nav,
                ),
            ) { Content(Modifier.fillMaxSize()) }
        }
    }
}

// Server records key on their id; one not yet confirmed keys on its client message id.
internal fun stableKey(record: PlaneDemandHelpRecord, index: Int): Any =
    if (record.id > 0L) record.id else record.clientMessageId.ifBlank { "local_$index" }

/**
 * One message; the user's own (source 2, as the repository writes a sent message) sit on the
 * right. The time shows above a message whose minute differs from the one before.
 */
@Composable
internal fun PlaneDemandHelpRecordBubble(record: PlaneDemandHelpRecord, previous: PlaneDemandHelpRecord?) {
    // Only source 2 counts as the user's; every other source sits on the left in the surface
    // colour.
    val mine = record.source == 2
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // Compares the first 16 characters of createdAt, so messages whose timestamps agree to
        // that length share one time label; the first message, with no previous, shows its time
        // whenever createdAt is non-blank.
        if (record.createdAt.isNotBlank() && record.createdAt.take(16) != previous?.createdAt?.take(16)) {
            Text(
                text = RelativeTimeFormatter.messageTime(record.createdAt),
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                color = GrassColors.mutedTextColor,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
        Surface(shape = RoundedCornerShape(12.dp), color = if (mine) GrassColors.themeColor else GrassColors.surfaceColor) {
            Text(
                text = record.text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                color = if (mine) GrassColors.onThemeColor else GrassColors.primaryTextColor,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * What the conversation is about: the order (number and status), else the demand's route with the
 * quoted price.
 */
@Composable
internal fun PlaneDemandHelpBusinessCard(
    hasOrder: Boolean,
    demand: PlaneDemandInfo?,
    quote: PlaneDemandQuote?,
    orderDetail: PlaneDemandOrderDetail?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The order's demand is preferred, falling back to the separately loaded demand.
    val shownDemand = orderDetail?.demand ?: demand
    Surface(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = GrassColors.surfaceColor) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = shownDemand?.routeText ?: "--",
                color = GrassColors.primaryTextColor,
                fontWeight = FontWeight.SemiBold,
            )
            // With an order but no detail loaded yet, both order parts are empty and only the "订单"
            // prefix shows; otherwise a null date or amount is dropped, e.g. no quote leaves only
            // the date.
            Text(
                text = if (hasOrder) {
                    "订单 ${orderDetail?.order?.orderNo.orEmpty()}  ${orderDetail?.order?.statusText.orEmpty()}"
                } else {
                    listOfNotNull(shownDemand?.dateText, quote?.amount).joinToString("  ")
                },
                color = GrassColors.mutedTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
