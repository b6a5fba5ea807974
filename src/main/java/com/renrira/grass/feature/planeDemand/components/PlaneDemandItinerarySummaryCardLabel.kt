/*
 * Labels a summary card by segment count: zero or one segment shows "单程", two or more show "中转",
 * at a fixed 11sp in the on-theme color.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment

internal class PlaneDemandItinerarySummaryCardLabel(
    private val segments: List<PlaneDemandQuoteSegment>,
) {
    @Composable
    fun Content() {
        // Same size rule as the itinerary card label, but with different wording for the
        // single-segment case.
        Text(
            text = if (segments.size <= 1) "单程" else "中转",
            color = GrassColors.onThemeColor,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        )
    }
}
