/*
 * Labels an itinerary card by its segment count: zero or one segment shows "直飞", two or more show
 * "中转", in small label text with the on-theme color.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment

internal class PlaneDemandItineraryCardLabel(
    private val segments: List<PlaneDemandQuoteSegment>,
) {
    @Composable
    fun Content() {
        // An empty list also gives "直飞", because only size is checked.
        Text(
            text = if (segments.size <= 1) "直飞" else "中转",
            color = GrassColors.onThemeColor,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}
