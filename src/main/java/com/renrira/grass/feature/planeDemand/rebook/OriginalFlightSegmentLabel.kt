/*
 * Returns a composable chip for the original flight's segments, drawn in small theme-coloured
 * type. With two or more segments it shows the count, so 3 gives "3段"; zero or one gives the fixed
 * "单程" text.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment

internal fun originalFlightSegmentLabel(
    segments: List<PlaneDemandQuoteSegment>,
): @Composable () -> Unit = {
    val singleLabel = if (segments.size > 1) "${segments.size}段" else "单程"
    Text(
        text = singleLabel,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = GrassColors.onThemeColor,
        style = MaterialTheme.typography.labelSmall,
    )
}
