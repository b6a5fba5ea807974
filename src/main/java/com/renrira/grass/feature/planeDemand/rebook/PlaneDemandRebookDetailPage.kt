/*
 * Shows the detail screen for one rebook request. The full rebook detail is loaded from the
 * repository into one state holder, and the page renders its status card, original flight, first
 * offered plan, passengers and a bottom action bar from that snapshot. Every load goes through
 * reload, which replaces the snapshot on success and keeps the old one on error. The bottom button
 * opens the payment center when rebook status is 2, and otherwise asks for confirmation before
 * calling confirmRebook. Segment and passenger lists arrive as JSON strings and are parsed here
 * into display models, with missing fields defaulting to empty text or zero.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassLoadingView
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.GrassTopPopup
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment
import com.renrira.grass.domain.planeDemand.PlaneDemandRebook
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookPlan
import com.renrira.grass.domain.planeDemand.PlaneDemandRouteNode
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.components.PlaneDemandAfterSalesStatusNotice
import com.renrira.grass.feature.planeDemand.components.PlaneDemandAfterSalesStatusUi
import com.renrira.grass.feature.planeDemand.components.PlaneDemandItineraryProcess
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.Locale

@Composable
fun PlaneDemandRebookDetailPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    rebookNo: String,
    handle: SavedStateHandle,
    payCenter: PayCenterLauncher
) {
    // Single source of the loaded detail; null means nothing has loaded yet and the list shows the
    // loading view. The holder itself is handed to reload and confirmRebook so they can write into
    // it from coroutines.
    val detailState = remember { mutableStateOf<PlaneDemandRebookFullDetail?>(null) }
    var detail by detailState
    // The value 0 means no payment result has arrived yet. Any new non-zero value written under
    // this key triggers the payment toast and a reload below.
    val paymentRefreshToken by handle.getStateFlow("rebook_payment_refresh", 0L).collectAsState()
    // Saved across recreation, so a token already stored in the SavedStateHandle is not toasted
    // and reloaded a second time when the page comes back. For example, token 5 is handled once,
    // and this field then stays at 5 until a different value arrives.
    var handledPaymentRefreshToken by rememberSaveable(rebookNo) { mutableLongStateOf(0L) }
    var showConfirmRebook by rememberSaveable(rebookNo) { mutableStateOf(false) }
    // Guards against double submission: the dialog and the bar both ignore clicks while this is
    // true. The holder is passed to confirmRebook, not its current value, so that function can
    // read or write the flag after its suspending work.
    val confirmSubmittingState = remember(rebookNo) { mutableStateOf(false) }
    var confirmSubmitting by confirmSubmittingState
    val scope = rememberCoroutineScope()

    // Local wrapper that binds the repository, rebook number and state holder, so it can be passed
    // as a plain function reference and called from effects.
    suspend fun reload() = reload(repo, rebookNo, detailState)

    GrassReloadOnResume(rebookNo, ::reload)
    // Re-runs only when the token value changes. The comparison with the handled token makes each
    // payment result trigger exactly one toast and one reload.
    LaunchedEffect(paymentRefreshToken) {
        if (paymentRefreshToken > 0L && paymentRefreshToken != handledPaymentRefreshToken) {
            handledPaymentRefreshToken = paymentRefreshToken
            ToastTopUtil.pop("\u5df2\u652f\u4ed8\u5dee\u4ef7\uff0c\u7b49\u5f85\u6539\u7b7e\u51fa\u7968", true)
            reload()
        }
    }

    // Only the first plan in the list is shown and acted on; an empty or missing list leaves plan
    // null, which hides the bottom bar, the plan card, the passenger card and the dialog.
    val plan = detail?.plans?.firstOrNull()
    GrassPage(
        title = "\u6539\u7b7e\u8be6\u60c5",
        onBack = { nav.popBackStack() },
        bottomBar = {
            if (plan != null && detail != null) {
                // Shown only once both the detail and a plan exist, so the non-null assertions
                // inside its callbacks rely on detail not being cleared afterwards.
                RebookConfirmBar(
                    plan = plan,
                    rebook = detail!!.apply,
                    confirmSubmitting = confirmSubmitting,
                    onConfirm = {
                        if (!confirmSubmitting) {
                            val apply = detail!!.apply
                            // The bar is clickable only for rebook status 1 or 2. Status 2 goes
                            // straight to payment, while any other clickable case (status 1) needs
                            // explicit confirmation first.
                            if (apply.rebookStatus == 2) {
                                // A blank payment order number cannot be paid; an error toast is
                                // shown and the detail is reloaded to try to fetch a usable one.
                                if (apply.payOrderNo.isBlank()) {
                                    ToastTopUtil.pop(
                                        "\u652f\u4ed8\u8ba2\u5355\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5",
                                        isError = true
                                    )
                                    scope.launch { reload() }
                                } else {
                                    // The amount is clamped at zero to match what the bar
                                    // displays. The "rebook" tag and rebook number are passed
                                    // along with the order number.
                                    payCenter.show(apply.payOrderNo, plan.totalAmount.coerceAtLeast(0.0), "rebook", rebookNo)
                                }
                            } else {
                                showConfirmRebook = true
                            }
                        }
                    }
                )
            }
        }
    ) {
        // Read once into a local so every item below uses the same snapshot, and so smart casts
        // work after the null check.
        val currentDetail = detail
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { GrassPageTopSpacer() }
            item { PlaneDemandAfterSalesStatusNotice(PlaneDemandAfterSalesStatusUi.REBOOK) }
            if (currentDetail == null) {
                item { GrassLoadingView() }
            } else {
                item { RebookStatusCard(currentDetail) }
                // The original flight card is shown when either identifier is present. If both the
                // demand number and the quote number are blank, the card is left out.
                if (currentDetail.demand.demandNo.isNotBlank() || currentDetail.quote.quoteNo.isNotBlank()) {
                    item { RebookOriginalFlightCard(currentDetail.demand, currentDetail.quote) }
                }
                if (plan != null) {
                    item { RebookPlanCard(plan) }
                    // Passengers are parsed from the apply record's raw JSON on each recomposition
                    // of this item. Malformed JSON yields an empty list, which the card shows as a
                    // placeholder.
                    item { RebookPassengerCard(parseRebookPassengers(currentDetail.apply.passengerList)) }
                }
                item { Spacer(modifier = Modifier.height(8.dp)) }
            }
        }
    }
    // Both conditions are needed, because the flag is saved across recreation while the plan has
    // to be loaded again.
    if (showConfirmRebook && plan != null) {
        GrassAskCenterPop(
            text = "\u60a8\u786e\u8ba4\u4f7f\u7528\u6b64\u65b9\u6848\u8fdb\u884c\u6539\u7b7e\uff1f",
            rightText = "\u786e\u8ba4\u6539\u7b7e",
            leftText = "\u6211\u518d\u60f3\u60f3",
            onDismiss = {
                if (!confirmSubmitting) showConfirmRebook = false
            },
            onConfirm = {
                if (!confirmSubmitting) {
                    // The dialog is closed and the submitting flag is raised before the coroutine
                    // starts, so a second tap on either the dialog or the bar is ignored in the
                    // meantime.
                    showConfirmRebook = false
                    confirmSubmitting = true
                    // Receives the state holders and the selected plan captured at confirm time.
                    scope.launch { confirmRebook(repo, rebookNo, plan, payCenter, detailState, confirmSubmittingState) }
                }
            }
        )
    }
}

/**
 * Replaces the whole snapshot on success. On error it only shows a warning toast and leaves the
 * previous value in place, so the page keeps its old data, or stays on the loading view if nothing
 * has loaded yet.
 */
internal suspend fun reload(repo: PlaneDemandRepository, rebookNo: String, detail: MutableState<PlaneDemandRebookFullDetail?>) {
    when (val res = repo.rebookFullDetail(rebookNo)) {
        is RepoResult.Success -> detail.value = res.data
        is RepoResult.Error -> ToastTopUtil.pop(res.message, isWarning = true)
    }
}

@Composable
internal fun RebookOriginalFlightCard(demand: PlaneDemandInfo, quote: PlaneDemandQuote) {
    // Local to this card and not saved, so the segment popup closes again if the card leaves
    // composition.
    var showSegments by remember { mutableStateOf(false) }
    val segments = quote.displaySegments
    val first = segments.firstOrNull()
    val last = segments.lastOrNull()
    GrassCard(
        modifier = Modifier.clickable { showSegments = true }
    ) {
        // Header row: the title with a trailing chevron, suggesting the whole card can be tapped
        // to open the segment popup.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("\u539f\u822a\u73ed")
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = GrassColors.mutedTextColor
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = GrassColors.themeColor
            ) {
                // A single segment, or an empty list, shows the fixed label; two or more show the
                // count, for example 3 segments give "3" followed by the suffix.
                Text(
                    text = if (segments.size > 1) "${segments.size}\u6bb5" else "\u76f4\u98de",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = GrassColors.onThemeColor,
                    fontSize = 12.sp
                )
            }
            Column(modifier = Modifier.padding(start = 8.dp)) {
                // Blank names are dropped and repeats merged before joining. Two segments with the
                // same airline name give that name once, and no usable names give "--".
                val airlineText = segments
                    .map { segment -> segment.airlineName }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("/")
                    .ifBlank { "--" }
                Text(
                    text = "\u822a\u53f8 $airlineText",
                    color = GrassColors.secondaryTextColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                val flightText = segments
                    .map { segment -> segment.flightNo }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("/")
                    .ifBlank { "--" }
                Text(
                    text = "\u822a\u73ed\u53f7 $flightText",
                    color = GrassColors.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The departure point comes from the first segment and the arrival point from the last, so
        // transfers in between are not listed here. A blank airport text falls back to the
        // demand's city name. With no segments at all the text is empty, which RebookRoutePoint
        // shows as "--".
        RebookRoutePoint(shortTime(first?.depTime), first?.depAirportText?.ifBlank {
            demand.depName
        } ?: "")
        // Thin vertical bar drawn between the two route points as a timeline connector.
        Box(
            modifier = Modifier
                .padding(start = 12.dp)
                .size(width = 2.dp, height = 18.dp)
                .background(GrassColors.timelineColor)
        )
        RebookRoutePoint(shortTime(last?.arrTime), last?.arrAirportText?.ifBlank {
            demand.arrName
        } ?: "")
    }
    // The popup receives the quote's display segments unchanged, in the same order as on the card.
    if (showSegments) {
        RebookSegmentTopPopup(
            title = "\u539f\u822a\u73ed\u8be6\u60c5",
            segments = segments,
            onDismiss = { showSegments = false }
        )
    }
}

@Composable
internal fun RebookStatusCard(detail: PlaneDemandRebookFullDetail) {
    val rebook = detail.apply
    GrassCard {
        // The status text, the rebook number (or "--" when blank) and, only when it exists, the
        // new order number are stacked in this column.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = rebook.getStatusText(),
                color = GrassColors.primaryTextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = rebook.rebookNo.ifBlank { "--" },
                color = GrassColors.mutedTextColor,
                fontSize = 13.sp
            )
            if (rebook.newOrderNo.isNotBlank()) {
                Text(
                    text = "\u65b0\u8ba2\u5355 ${rebook.newOrderNo}",
                    color = GrassColors.infoColor,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
internal fun RebookPlanCard(plan: PlaneDemandRebookPlan?) {
    var showSegments by remember { mutableStateOf(false) }
    // Parsing is keyed on the raw JSON string, so it runs again only when that string changes. A
    // null plan is parsed as an empty string and gives an empty list.
    val segments = remember(plan?.segmentList) { parseRebookSegments(plan?.segmentList.orEmpty()) }
    val first = segments.firstOrNull()
    val last = segments.lastOrNull()
    GrassCard {
        SectionTitle("\u65b0\u822a\u73ed")
        Spacer(modifier = Modifier.height(10.dp))
        // The plan parameter is nullable, but the detail page only composes this card once a plan
        // exists.
        if (plan == null) {
            Text(
                text = "\u7b49\u5f85\u5546\u5bb6\u63d0\u4f9b\u6539\u7b7e\u65b9\u6848",
                color = GrassColors.mutedTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = GrassColors.backgroundSoftColor
            ) {
                // The tap target is the inner summary box, not the whole card as in the
                // original-flight card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showSegments = true }
                        .padding(12.dp)
                ) {
                    RebookRoutePoint(shortTime(first?.depTime), first?.depAirportName.orEmpty())
                    Spacer(modifier = Modifier.height(8.dp))
                    RebookRoutePoint(shortTime(last?.arrTime), last?.arrAirportName.orEmpty())
                    Spacer(modifier = Modifier.height(8.dp))
                    // Same join rule as the original flight: blanks dropped, duplicates merged,
                    // "/" between entries, "--" when nothing is left.
                    Text(
                        text = segments
                            .map { it.flightNo }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .joinToString("/")
                            .ifBlank { "--" },
                        color = GrassColors.mutedTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    if (showSegments) {
        // Plan segments are converted into the quote segment type so the same itinerary view can
        // draw them. Each is given its 1-based position, so the first segment gets 1.
        RebookSegmentTopPopup(
            title = "\u65b0\u822a\u73ed\u8be6\u60c5",
            segments = segments.mapIndexed { index, segment -> segment.toQuoteSegment(index + 1) },
            onDismiss = { showSegments = false }
        )
    }
}

@Composable
private fun RebookSegmentTopPopup(
    title: String,
    segments: List<PlaneDemandQuoteSegment>,
    onDismiss: () -> Unit
) {
    GrassTopPopup(onDismissRequest = onDismiss) {
        // Scrollable, so a long multi-segment itinerary still fits inside the popup.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = GrassColors.primaryTextColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            PlaneDemandItineraryProcess(
                segments,
                backgroundColor = GrassColors.surfaceColor
            )
        }
    }
}

@Composable
private fun RebookRoutePoint(time: String, place: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The minimum width keeps the place column aligned across rows whether the time is "08:30"
        // or the "--" placeholder.
        Text(
            text = time.ifBlank { "--" },
            modifier = Modifier.widthIn(min = 104.dp),
            color = GrassColors.primaryTextColor,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = place.ifBlank { "--" },
            modifier = Modifier.weight(1f),
            color = GrassColors.secondaryTextColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
internal fun RebookPassengerCard(passengers: List<RebookPassengerSnapshot>) {
    GrassCard {
        SectionTitle("\u6539\u7b7e\u4e58\u673a\u4eba")
        Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // An empty list, including the result of malformed passenger JSON, shows a single "--"
            // line.
            if (passengers.isEmpty()) {
                Text(
                    text = "--",
                    color = GrassColors.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                passengers.forEach { passenger ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = passenger.displayName,
                            modifier = Modifier.weight(1f),
                            color = GrassColors.primaryTextColor,
                            fontSize = 15.sp
                        )
                        Text(
                            text = passenger.ticketNo,
                            color = GrassColors.mutedTextColor,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RebookConfirmBar(
    plan: PlaneDemandRebookPlan,
    rebook: PlaneDemandRebook,
    confirmSubmitting: Boolean,
    onConfirm: () -> Unit
) {
    // Enabled only when nothing is being submitted, the plan status is not 50 and the rebook
    // status is 1 or 2.
    val canConfirm = !confirmSubmitting &&
        plan.planStatus != 50 &&
        (rebook.rebookStatus == 1 || rebook.rebookStatus == 2)
    // First match wins. The submitting label overrides everything, plan status 50 overrides every
    // rebook status, and statuses 1 and any unlisted value fall through to the default label.
    val actionText = when {
        confirmSubmitting -> "\u5904\u7406\u4e2d\u2026"
        plan.planStatus == 50 -> "\u65b9\u6848\u5df2\u5931\u6548"
        rebook.rebookStatus == 2 -> "\u5f85\u652f\u4ed8\u5dee\u4ef7"
        rebook.rebookStatus == 3 -> "\u5df2\u652f\u4ed8\uff0c\u5f85\u6539\u7b7e\u51fa\u7968"
        rebook.rebookStatus == 4 -> "\u5df2\u6539\u7b7e"
        rebook.rebookStatus == 5 -> "\u6539\u7b7e\u5931\u8d25"
        rebook.rebookStatus == 6 -> "\u5df2\u53d6\u6d88"
        rebook.rebookStatus == 7 -> "\u5df2\u64a4\u9500"
        else -> "\u786e\u8ba4\u6539\u7b7e"
    }
    BottomActionBar {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "\u6539\u7b7e\u91d1\u989d",
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp
            )
            Text(
                text = changeAmountText(plan),
                color = changeAmountColor(plan),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Box(
            modifier = Modifier
                .size(width = 160.dp, height = 44.dp)
                .clip(GrassButtonDefaults.shape)
                .background(
                    color = if (canConfirm) GrassColors.themeColor else GrassColors.mutedTextColor,
                    shape = GrassButtonDefaults.shape
                )
                .clickable(enabled = canConfirm, onClick = onConfirm),
            contentAlignment = Alignment.Center
        ) {
            // Labels longer than 7 characters drop from 16sp to 14sp so they fit on one line in
            // the fixed 160dp button.
            Text(
                text = actionText,
                color = GrassColors.onThemeColor,
                fontSize = if (actionText.length > 7) 14.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = GrassColors.primaryTextColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

private fun parseRebookSegments(raw: String): List<RebookSegment> {
    // Each field read from the array's objects defaults to an empty string or 0 when the key is
    // missing. The raw route_nodes value is passed through unparsed.
    return parseJsonArray(raw).objects().map { item ->
        RebookSegment(
            segmentIndex = item.intOrNull("segment_index") ?: 0,
            airlineCode = item.stringOrNull("airline_code").orEmpty(),
            airlineName = item.stringOrNull("airline_name").orEmpty(),
            flightNo = item.stringOrNull("flight_no").orEmpty(),
            depCityCode = item.stringOrNull("dep_city_code").orEmpty(),
            depTime = item.stringOrNull("dep_time").orEmpty(),
            arrTime = item.stringOrNull("arr_time").orEmpty(),
            depCityName = item.stringOrNull("dep_city_name").orEmpty(),
            depAirportCode = item.stringOrNull("dep_airport_code").orEmpty(),
            depAirportName = item.stringOrNull("dep_airport_name").orEmpty(),
            depTerminal = item.stringOrNull("dep_terminal").orEmpty(),
            arrCityCode = item.stringOrNull("arr_city_code").orEmpty(),
            arrCityName = item.stringOrNull("arr_city_name").orEmpty(),
            arrAirportCode = item.stringOrNull("arr_airport_code").orEmpty(),
            arrAirportName = item.stringOrNull("arr_airport_name").orEmpty(),
            arrTerminal = item.stringOrNull("arr_terminal").orEmpty(),
            durationMinutes = item.intOrNull("duration_minutes") ?: 0,
            cabin = item.stringOrNull("cabin").orEmpty(),
            cabinCode = item.stringOrNull("cabin_code").orEmpty(),
            aircraftType = item.stringOrNull("aircraft_type").orEmpty(),
            meal = item.stringOrNull("meal").orEmpty(),
            baggage = item.stringOrNull("baggage").orEmpty(),
            hasStopValue = item.intOrNull("has_stop") ?: 0,
            stopCityName = item.stringOrNull("stop_city_name").orEmpty(),
            routeNodes = PlaneDemandRouteNode.listFromJsonValue(item.opt("route_nodes"))
        )
    }
}

private fun shortTime(raw: String?): String {
    // A 'T' separator is turned into a space first, so ISO-style and space-separated timestamps
    // are handled the same way.
    val text = raw.orEmpty().replace('T', ' ')
    return when {
        // Full timestamps keep characters 11 to 15. A 19-character "yyyy-MM-dd HH:mm:ss" value
        // gives its "HH:mm" part.
        text.length >= 16 -> text.substring(11, 16)
        // Shorter values keep their last five characters, so "12 08:30" gives "08:30". Values
        // under five characters, including empty, are returned unchanged.
        text.length >= 5 -> text.takeLast(5)
        else -> text
    }
}

internal fun parseRebookPassengers(raw: String): List<RebookPassengerSnapshot> {
    return parseJsonArray(raw).objects().map { item ->
        RebookPassengerSnapshot(
            passengerId = item.longOrNull("passenger_id") ?: item.longOrNull("id") ?: 0L,
            chineseName = item.stringOrNull("chinese_name").orEmpty(),
            firstName = item.stringOrNull("first_name").orEmpty(),
            lastName = item.stringOrNull("last_name").orEmpty(),
            ticketNo = item.stringOrNull("ticket_no").orEmpty()
        )
    }
}

// Blank or malformed input yields an empty array.
private fun parseJsonArray(raw: String): JSONArray {
    return try {
        // Any parse failure gives an empty array, because the catch takes every Throwable. For
        // example, the text "{}" is valid JSON but not an array, so it ends up empty.
        JSONArray(raw.ifBlank { "[]" })
    } catch (e: Throwable) {
        JSONArray()
    }
}

private fun changeAmountText(plan: PlaneDemandRebookPlan): String {
    // Negative totals are shown as zero, matching the amount sent to the payment center.
    return rebookMoney(plan.totalAmount.coerceAtLeast(0.0), plan.currency)
}

private fun rebookMoney(value: Double, currency: String): String {
    // CNY gets a fixed symbol. Any other currency is prefixed with its code as given, for example
    // "USD12.50", and a blank code adds no prefix.
    val symbol = if (currency == "CNY") "\u00a5" else currency
    // Turns negative zero into positive zero before formatting.
    val amount = if (value == -0.0) 0.0 else value
    // Whole amounts print without decimals: 12.0 gives "12", while 12.5 gives "12.50" with a dot
    // separator in every locale.
    val text = if (amount % 1.0 == 0.0) {
        amount.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", amount)
    }
    return symbol + text
}

private fun changeAmountColor(plan: PlaneDemandRebookPlan): Color {
    // Returns the same price color for every plan.
    return GrassColors.priceColor
}
