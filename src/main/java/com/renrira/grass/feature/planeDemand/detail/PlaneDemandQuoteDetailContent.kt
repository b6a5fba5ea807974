/*
 * Composes the quote detail screen and the pieces it reuses: a lazy column of info, itinerary,
 * price, baggage and rule items above a bottom bar of actions. A one-second ticker refreshes the
 * current time, so the validity text counts down. The screen works out which order number applies
 * and whether this quote is the ordered one before passing both to the bottom bar. The price card
 * merges passenger types that have equal fares, and the rule group splits each rule into lines.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.components.InfoLine
import java.time.LocalDateTime
import kotlin.math.roundToLong
import kotlinx.coroutines.delay

/**
 * 报价详情：商家与价格有效期、航程、价格、行李、退改；底部联系商家与立即订票（或前往订单）。
 */
@Composable
internal fun PlaneDemandQuoteDetailContent(
    nav: NavController,
    repo: PlaneDemandRepository,
    demand: PlaneDemandInfo,
    quote: PlaneDemandQuote,
) {
    val scope = rememberCoroutineScope()
    // validText reads this on every composition, so each tick recomposes the info item with the
    // new time.
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // The validity countdown ticks every second.
    LaunchedEffect(quote.validUntil) {
        // The endless loop ends when the effect is cancelled, which happens when the screen leaves
        // composition or when a new validUntil restarts the effect.
        while (true) {
            delay(1000)
            now.value = LocalDateTime.now()
        }
    }
    // This quote is the ordered one when it carries the order, or when the demand accepted it.
    val orderNo = quote.orderNo.ifBlank { demand.orderNo }
    // A zero acceptedQuoteId never matches, so a quote whose backendId is also 0 is not treated as
    // accepted.
    val currentOrderQuote = quote.orderNo.isNotBlank() ||
        (demand.acceptedQuoteId != 0L && demand.acceptedQuoteId == quote.backendId)
    GrassPage(
        title = "报价详情",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                PlaneDemandBottomActionBar(nav, demand, quote, orderNo, demand.orderNo.isNotBlank(), currentOrderQuote, repo, scope)
            }
        },
    ) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { GrassPageTopSpacer() }
            item { PlaneDemandQuoteInfoItem(quote, demand, quote.validText(now.value)) }
            item { PlaneDemandItineraryItem(quote, demand) }
            item { PlaneDemandPriceCardItem(quote, demand) }
            // Item is called with the holder built from the quote as its receiver, so that holder
            // supplies the item's content.
            item { with(PlaneDemandQuoteBaggageItem(quote)) { Item() } }
            item { with(PlaneDemandQuoteRuleItem(quote)) { Item() } }
            item { GrassPageBottomSpacer() }
        }
    }
}

/**
 * Fares per passenger type the demand has; types with the same fare share one row, e.g. "成人/儿童".
 */
@Composable
internal fun PlaneDemandQuotePriceCard(demand: PlaneDemandInfo, quote: PlaneDemandQuote) {
    val international = demand.isInternational == 1
    // Adults are always listed; children and infants are listed only when the demand counts at
    // least one of them.
    val items = buildList {
        add(QuotePriceItem("成人", quote.adultPriceAmount, quote.adultTax, quote.adultAirportFee, quote.adultFuelFee, quote.currency))
        if (demand.childCount > 0) add(QuotePriceItem("儿童", quote.childPrice, quote.childTax, quote.childAirportFee, quote.childFuelFee, quote.currency))
        if (demand.infantCount > 0) add(QuotePriceItem("婴儿", quote.infantPrice, quote.infantTax, quote.infantAirportFee, quote.infantFuelFee, quote.currency))
    }
    val rows = mutableListOf<QuotePriceItem>()
    // Each type joins the first earlier row that samePrice accepts, or else starts a new row, so
    // order is kept; e.g. if samePrice matches adult and infant but not child, the rows are
    // "成人/婴儿" then "儿童".
    items.forEach { item ->
        val index = rows.indexOfFirst { it.samePrice(item, international) }
        if (index < 0) rows += item else rows[index] = rows[index].copy(title = rows[index].title + "/" + item.title)
    }
    GrassCard {
        SectionTitle("价格")
        rows.forEach { InfoLine(it.title, it.text(international)) }
        // The total row appears only when the quote has a non-blank total.
        if (quote.totalPrice.isNotBlank()) InfoLine("总价", quote.totalPrice)
    }
}

@Composable
internal fun BaggageInfo(quote: PlaneDemandQuote) {
    InfoLine("托运行李", quote.freeBaggage.ifBlank { "--" })
    InfoLine("手提行李", quote.handBaggage.ifBlank { "--" })
    // Each segment with its own baggage text adds a line after the two quote-wide rows.
    quote.displaySegments.filter { it.baggage.isNotBlank() }.forEach { segment ->
        Text("${segment.baggageTitle}：${segment.baggage}", color = GrassColors.secondaryTextColor, fontSize = 13.sp)
    }
}

/**
 * Refund and change rules, one line per part split on ";" or "；".
 */
@Composable
internal fun RuleGroup(quote: PlaneDemandQuote) {
    // Blank parts are dropped, and only the first kept part carries the label, e.g. "A;B；C" gives
    // three rows labelled 退票, "", ""; an empty rule adds no row, not even its label.
    listOf("退票" to quote.refundRule, "改签" to quote.changeRule).forEach { (label, rule) ->
        rule.split(';', '；').filter { it.isNotBlank() }.forEachIndexed { index, part ->
            InfoLine(if (index == 0) label else "", part.trim())
        }
    }
}

@Composable
internal fun SectionTitle(text: String) = Text(
    text,
    modifier = Modifier.padding(bottom = 6.dp),
    color = GrassColors.primaryTextColor,
    fontWeight = FontWeight.SemiBold,
    style = MaterialTheme.typography.titleSmall,
)

/**
 * A bottom-bar button; primary is filled, and a hidden one takes no space.
 */
@Composable
internal fun PlaneDemandBottomTextButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    onClick: () -> Unit,
) {
    // A hidden button returns before composing anything, while a disabled one still takes its
    // place.
    if (!visible) return
    GrassBottomButton(text = text, modifier = modifier, filled = primary, enabled = enabled, onClick = onClick)
}

/** Whole cents, so fares are compared without Double rounding noise. */
internal fun Double.cents(): Long = (this * 100).roundToLong()
