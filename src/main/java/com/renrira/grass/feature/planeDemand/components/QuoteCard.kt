/*
 * Shows one merchant quote as a clickable card that scales slightly on press. The top row holds
 * the merchant name and the adult price, followed by a flight line derived from the demand and a
 * departure-to-arrival line. A status row at the bottom replaces the status text with an expiry
 * text once the quote has expired. It adds the ordered badge for two quote status codes.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

/**
 * 需求详情里的一条商家报价：商家、价格、航班与起降时间、报价状态与有效期；已下单的报价带「已下单」标记。
 */
@Composable
internal fun QuoteCard(demand: PlaneDemandInfo, quote: PlaneDemandQuote, onClick: () -> Unit) {
    // The press-scale modifier carries the click, so the whole card, not any inner row, is the
    // touch target.
    GrassCard(modifier = Modifier.grassPressScaleClickable(onClick, 1.02f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = quote.merchantName,
                modifier = Modifier.weight(1f),
                color = GrassColors.primaryTextColor,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = quote.adultPrice, color = GrassColors.priceColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = quote.flightText(demand),
            modifier = Modifier.padding(top = 4.dp),
            color = GrassColors.secondaryTextColor,
            fontSize = 13.sp,
        )
        Text(
            // The arrival date is added only for an arrival on another day, e.g. "06:10(05-02)".
            text = "${quote.depTime} ${quote.depAirportText} → ${quote.arrTime}" +
                quote.arrivalDateBadge.let { if (it.isBlank()) "" else "($it)" } +
                " ${quote.arrAirportText}  ${quote.duration}",
            modifier = Modifier.padding(top = 4.dp),
            color = GrassColors.secondaryTextColor,
            fontSize = 13.sp,
        )
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Expiry is evaluated during composition, so the text turns to "已过期" only when the
            // card recomposes; until then the quote's status text shows.
            Text(
                text = if (quote.isExpired()) "已过期" else quote.statusText,
                modifier = Modifier.weight(1f),
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp,
            )
            // The badge appears only for quoteStatus 30 or 40; any other value leaves the row with
            // the status text alone.
            if (quote.quoteStatus == 30 || quote.quoteStatus == 40) PlaneDemandOrderedBadge.Content()
        }
    }
}
