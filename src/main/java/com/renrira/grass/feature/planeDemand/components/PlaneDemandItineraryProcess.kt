/*
 * Draws a list of segments as a compact timeline on a rounded, tinted panel. For each segment it
 * shows a departure node, a short vertical bar beside the airline, flight number and duration, and
 * then an arrival node. TimelineNode picks the time and airport for the position it is given, and
 * blank values show as "--", as does an empty list. Unlike the itinerary card, this timeline shows
 * no cabin, transfer or stop notes.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment

/**
 * The segments of an itinerary as a timeline: each segment's departure, its flight and duration,
 * then its arrival, with the segments one after another.
 */
@Composable
internal fun PlaneDemandItineraryProcess(
    segments: List<PlaneDemandQuoteSegment>,
    backgroundColor: Color = GrassColors.backgroundSoftColor,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only an empty list shows the placeholder; the loop below then draws nothing.
        if (segments.isEmpty()) Text("--", color = GrassColors.mutedTextColor, fontSize = 13.sp)
        segments.forEach { segment ->
            TimelineNode(TimelineNodePosition.Departure, segment)
            Row {
                // A 2dp by 20dp bar, inset 24dp from the start, joins the departure node to the
                // arrival node.
                Box(Modifier.padding(start = 24.dp, end = 16.dp).width(2.dp).height(20.dp).background(GrassColors.timelineColor))
                // Blank parts are filtered out, so a blank flight number leaves no double gap.
                Text(
                    listOf(segment.airlineName, segment.flightNo, segment.durationText).filter { it.isNotBlank() }.joinToString("  "),
                    color = GrassColors.mutedTextColor,
                    fontSize = 12.sp,
                )
            }
            TimelineNode(TimelineNodePosition.Arrival, segment)
        }
    }
}

@Composable
private fun TimelineNode(position: TimelineNodePosition, segment: PlaneDemandQuoteSegment) {
    val departure = position == TimelineNodePosition.Departure
    Row {
        // The 56dp minimum time width makes airport names start at the same offset whenever a time
        // is no wider than that.
        Text(
            text = (if (departure) segment.depShortTime else segment.arrShortTime).ifBlank { "--" },
            modifier = Modifier.widthIn(min = 56.dp),
            color = GrassColors.primaryTextColor,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
        Text(
            text = (if (departure) segment.depAirportText else segment.arrAirportText).ifBlank { "--" },
            color = GrassColors.secondaryTextColor,
            fontSize = 14.sp,
        )
    }
}
