/*
 * Renders a quote's display segments inside a card. A header shows the demand's date and a label
 * pill built from the same segments. Then each segment gets its departure row, a muted line of
 * flight facts, any stop notes and its arrival row. Between consecutive segments a transfer note
 * names where the next leg departs. SegmentEnd picks departure or arrival fields from the position
 * it is given, and ItineraryNote shares the 56dp start indent of the flight line.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment

/**
 * 航程卡片：每个航段的起降时间与机场、航班与时长，经停与中转依次列出。
 */
@Composable
internal fun PlaneDemandItineraryCard(demand: PlaneDemandInfo, quote: PlaneDemandQuote) {
    val segments = quote.displaySegments
    GrassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "航程  ${demand.dateText}",
                modifier = Modifier.weight(1f),
                color = GrassColors.primaryTextColor,
                fontWeight = FontWeight.SemiBold,
            )
            Row(Modifier.background(GrassColors.themeColor, RoundedCornerShape(4.dp))) {
                // The label reads the same segment list as the body, so the pill and the timeline
                // describe the same legs.
                PlaneDemandItineraryCardLabel(segments).Content()
            }
        }
        segments.forEachIndexed { index, segment ->
            if (index > 0) {
                // Drawn before every segment but the first, e.g. two legs whose second leaves city
                // X give "中转 X" between them; a blank city name falls back to the airport name.
                ItineraryNote("中转 ${segment.depCityName.ifBlank { segment.depAirportName }}")
            }
            SegmentEnd(TimelineNodePosition.Departure, segment)
            // Blank fields are dropped before joining with two spaces, so a blank cabin leaves no
            // double gap, e.g. airline, flight number and duration only.
            Text(
                text = listOf(segment.airlineName, segment.flightNo, segment.cabin, segment.durationText)
                    .filter { it.isNotBlank() }.joinToString("  "),
                modifier = Modifier.padding(start = 56.dp, top = 2.dp, bottom = 2.dp),
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp,
            )
            // Stop notes sit between the departure and arrival rows of their own segment.
            segment.stopNodes.forEach { ItineraryNote(it.displayText) }
            SegmentEnd(TimelineNodePosition.Arrival, segment)
        }
    }
}

@Composable
private fun SegmentEnd(position: TimelineNodePosition, segment: PlaneDemandQuoteSegment) {
    val departure = position == TimelineNodePosition.Departure
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.padding(end = 12.dp)) {
            Text(
                text = if (departure) segment.depShortTime else segment.arrShortTime,
                color = GrassColors.primaryTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = if (departure) segment.depDateText else segment.arrDateText,
                color = GrassColors.mutedTextColor,
                fontSize = 11.sp,
            )
        }
        Text(
            text = if (departure) segment.depAirportText else segment.arrAirportText,
            color = GrassColors.secondaryTextColor,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun ItineraryNote(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 56.dp, top = 6.dp),
        color = GrassColors.warningColor,
        fontSize = 12.sp,
    )
}
