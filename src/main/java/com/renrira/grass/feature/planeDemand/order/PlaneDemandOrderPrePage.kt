/*
 * Collects what an order for one quote needs, then hands it to payment. Saved passengers and
 * contacts come from the common repository's state, so edits made on their own pages flow back in.
 * Local remembered state holds the chosen passenger ids, the sheet flags, the contact fields and
 * the submit state. The selection, price items and total are derived again on each recomposition.
 * The bottom bar and the page body come from factory functions that return composable lambdas,
 * which are invoked here, and the sheets below edit the shared state.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandBuyResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.domain.planeDemand.money
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.components.DemandSectionCard
import com.renrira.grass.feature.planeDemand.components.InfoLine
import com.renrira.grass.feature.planeDemand.components.PlaneDemandItineraryCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 填写订单：报价、航程、乘机人（常用信息中选择或新增）与联系人；底部合计与「去支付」。
 */
@Composable
fun PlaneDemandOrderPrePage(
    nav: NavController,
    repo: PlaneDemandRepository,
    commonRepo: CommonRepository,
    demand: PlaneDemandInfo,
    quote: PlaneDemandQuote,
    payCenter: PayCenterLauncher,
) {
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the page whenever the repository publishes a new list.
    val cachedPassengers by commonRepo.passengersState.collectAsState()
    val cachedContacts by commonRepo.contactsState.collectAsState()
    // A cache that has not loaded yet (null) is treated as an empty list.
    val commonPassengers = cachedPassengers.orEmpty()
    val contacts = cachedContacts.orEmpty()
    // This is the confirmed selection; the sheet edits pendingIds and writes back here only on
    // 「确定」.
    val selectedPassengerIds = remember { mutableStateOf(emptyList<Int>()) }
    val pendingIds = remember { mutableStateOf(emptySet<Int>()) }
    val showItinerary = remember { mutableStateOf(false) }
    val showPriceDetail = remember { mutableStateOf(false) }
    val showPassengerSelect = remember { mutableStateOf(false) }
    val showContacts = remember { mutableStateOf(false) }
    val showExistingOrder = remember { mutableStateOf(false) }
    val contactName = remember { mutableStateOf("") }
    val contactPhone = remember { mutableStateOf("") }
    val contactEmail = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    // This is passed to the bottom bar, which shares it with the pay flow.
    val knownOrderNo = remember { mutableStateOf<String?>(null) }
    val existingUnpaidOrder = remember { mutableStateOf<PlaneDemandBuyResult?>(null) }
    // The text is first computed at once, then refreshed by the effect below.
    val quoteValidText = remember { mutableStateOf(quote.validText()) }
    // The international flag is passed to the passenger rows of the selection sheet.
    val intl = demand.isInternational == 1

    // Passengers and contacts saved on their edit pages update these caches, so the page follows.
    LaunchedEffect(commonRepo) {
        (commonRepo.passengers() as? CommonResult.Error)?.let { ToastTopUtil.pop(it.message, err = true) }
        (commonRepo.contacts() as? CommonResult.Error)?.let { ToastTopUtil.pop(it.message, err = true) }
    }
    // The loop recomputes the validity text every second. It restarts when validUntil changes and
    // stops when the page leaves composition.
    LaunchedEffect(quote.validUntil) {
        while (true) {
            quoteValidText.value = quote.validText()
            delay(1_000L)
        }
    }
    // The server named an unpaid order of this demand: offer to pay it.
    LaunchedEffect(existingUnpaidOrder.value) { showExistingOrder.value = existingUnpaidOrder.value != null }
    // The sheet starts from the card's selection and hands its choice back on 「确定」.
    LaunchedEffect(showPassengerSelect.value) {
        // Opening the sheet copies the confirmed selection. Closing without 「确定」 throws the
        // pending changes away.
        if (showPassengerSelect.value) pendingIds.value = selectedPassengerIds.value.toSet()
    }

    // Ids whose passenger is gone from the cache drop out, and the order follows the cache rather
    // than the order of picking.
    val selectedPassengers = commonPassengers.filter { it.id in selectedPassengerIds.value }
    val priceItems = selectedPriceItems(quote, demand, selectedPassengers)
    val total = selectedPriceTotal(priceItems)
    // The lambda launches the pay call with the values current when it is built. It runs from the
    // existing-order dialog.
    val payExisting = {
        scope.launch {
            internalPayExistingMockOrder(
                quote, demand, selectedPassengers, repo, payCenter, total, contactName, contactPhone, contactEmail, isSubmitting,
                existingUnpaidOrder,
            )
        }
    }

    GrassPage(
        title = "填写订单",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                // The factory returns a composable lambda, which is invoked with BottomActionBar's
                // receiver.
                PlaneDemandOrderPrePageBottomActionBar(
                    total, quote, demand, showPriceDetail, isSubmitting, scope, existingUnpaidOrder.value != null,
                    selectedPassengers, repo, payCenter, contactName, contactPhone, contactEmail, knownOrderNo, existingUnpaidOrder,
                )(this)
            }
        },
    ) {
        // with(...) { invoke() } runs the composable lambda that the content factory returns.
        with(
            PlaneDemandOrderPrePageContent(
                quote, demand, quoteValidText.value, showItinerary, commonPassengers, showPassengerSelect, selectedPassengerIds,
                nav, showContacts, contactName, contactPhone, contactEmail,
            ),
        ) { invoke() }
    }

    if (showExistingOrder.value) {
        GrassAskCenterPop(
            text = "该需求已有待支付订单，是否继续支付？",
            rightText = "去支付",
            onDismiss = { showExistingOrder.value = false },
            onConfirm = {
                showExistingOrder.value = false
                payExisting()
            },
        )
    }
    if (showPassengerSelect.value) {
        OrderDetailSheet("选择乘机人", { showPassengerSelect.value = false }) {
            val row = PassengerItemContent(commonPassengers, intl, pendingIds) { nav.navigate("common/passenger/edit/${it.toRouteArg()}") }
            // weight(1f, fill = false) lets the list shrink to its rows but stops a long list from
            // pushing the confirm button off the sheet.
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Passenger ids serve as item keys, so rows keep their identity when the cache
                // updates while the sheet is open.
                items(
                    commonPassengers.size,
                    key = PassengerItemKeyFunction({ it.id }, commonPassengers),
                    contentType = PassengerItemContentTypeFunction(PassengerSelectKey, commonPassengers),
                ) { row(this, it) }
                // The add row always comes last and opens the passenger insert page.
                item { PassengerAddItem { nav.navigate("common/passenger/insert") }(this) }
            }
            GrassBottomButton("确定", Modifier.fillMaxWidth().padding(top = 16.dp)) {
                // Mapping over the cache keeps its order and drops pending ids it no longer has.
                // For example, cache ids [3, 1, 7] with pending {7, 3, 9} give [3, 7].
                selectedPassengerIds.value = commonPassengers.map { it.id }.filter { it in pendingIds.value }
                showPassengerSelect.value = false
            }
        }
    }
    if (showContacts.value) {
        OrderDetailSheet("选择联系人", { showContacts.value = false }) {
            // Picking a contact copies its name, phone and email into the editable fields and
            // closes the sheet.
            val row = ContactSelectItemContent(
                contacts,
                onSelect = {
                    contactName.value = it.name
                    contactPhone.value = it.phone
                    contactEmail.value = it.email
                    showContacts.value = false
                },
                onEdit = { nav.navigate("common/contact/edit/${it.toRouteArg()}") },
            )
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(contacts.size, key = ContactItemKey(contacts) { it.id }, contentType = ContactItemContentType(contacts, ::NullContactKey)) {
                    row(this, it)
                }
                item { AddContactItem { nav.navigate("common/contact/insert") } }
            }
        }
    }
    if (showItinerary.value) {
        OrderDetailSheet("航程详情", { showItinerary.value = false }) {
            PlaneDemandItineraryCard(demand, quote)
            InfoLine("托运行李", quote.freeBaggage.ifBlank { "--" })
            InfoLine("手提行李", quote.handBaggage.ifBlank { "--" })
            InfoLine("退票规则", quote.refundRule)
            InfoLine("改期规则", quote.changeRule)
        }
    }
    if (showPriceDetail.value) {
        OrderDetailSheet("价格明细", { showPriceDetail.value = false }) {
            // With no passengers chosen, a hint replaces the items, but the total line still
            // shows.
            if (priceItems.isEmpty()) Text("请选择乘机人", color = GrassColors.mutedTextColor, fontSize = 13.sp)
            priceItems.forEach { item ->
                Text("${item.title} ×${item.count}", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                // A blank fare shows "--". Tax, airport and fuel fees appear only when above zero.
                InfoLine("票价", money(item.fare, quote.currency).ifBlank { "--" })
                if (item.tax > 0) InfoLine("税费", money(item.tax, quote.currency))
                if (item.airportFee > 0) InfoLine("机建", money(item.airportFee, quote.currency))
                if (item.fuelFee > 0) InfoLine("燃油", money(item.fuelFee, quote.currency))
            }
            // The total uses "---" when the formatted amount is blank.
            InfoLine("合计", money(total, quote.currency).ifBlank { "---" })
        }
    }
}

/** Space under the page's title bar. */
@Composable
internal fun HeaderSection() {
    // This is a separate section so the page body can place the title-bar spacing among its other
    // sections.
    GrassPageTopSpacer()
}

/** The quote being ordered: merchant, fares and how long the price holds. */
@Composable
internal fun PlaneDemandQuoteSection(quote: PlaneDemandQuote, demand: PlaneDemandInfo, quoteValidText: String) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        DemandSectionCard("商家报价") {
            InfoLine("商家", quote.merchantName.ifBlank { "--" })
            // The fare falls back from adultFareText to amount, then to "--".
            InfoLine("票价", quote.adultFareText.ifBlank { quote.amount.ifBlank { "--" } })
            InfoLine("舱位", demand.cabinText)
            InfoLine("有效期", quoteValidText)
        }
    }
}

/** Route and flight in one line; a tap opens the itinerary sheet. */
@Composable
internal fun ItinerarySection(demand: PlaneDemandInfo, quote: PlaneDemandQuote, showItinerary: MutableState<Boolean>) {
    // The clickable sits on the padded column, so a tap anywhere on the card opens the itinerary
    // sheet.
    Column(Modifier.padding(horizontal = 16.dp).clickable { showItinerary.value = true }) {
        DemandSectionCard("航程") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The quote's airport texts are preferred, and the demand's place names are used
                // when they are blank.
                Text("${quote.depAirportText.ifBlank { demand.depName }} → ${quote.arrAirportText.ifBlank { demand.arrName }}", Modifier.weight(1f))
                Text("详情", color = GrassColors.linkColor, fontSize = 13.sp)
            }
            // This line joins the demand's date with the quote's departure and arrival times.
            InfoLine("日期", "${demand.dateText}  ${quote.depTime}-${quote.arrTime}")
            InfoLine("航班", quote.flightText(demand).ifBlank { "--" })
        }
    }
}

/** Space above the bottom bar, so the last card can scroll clear of it. */
@Composable
internal fun FooterSection() {
    // This is the closing section of the page body and mirrors HeaderSection at the top.
    GrassPageBottomSpacer()
}
