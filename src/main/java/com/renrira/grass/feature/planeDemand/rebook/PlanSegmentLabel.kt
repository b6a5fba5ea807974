/*
 * Same chip as the original-flight label, but over RebookSegment: 2 segments render "2段", and an
 * empty or single-item list renders "单程". Only the list size is read, never the segments'
 * contents.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassColors

internal fun planSegmentLabel(
    segments: List<RebookSegment>,
): @Composable () -> Unit = {
    val singleLabel = if (segments.size > 1) "${segments.size}段" else "单程"
    Text(
        text = singleLabel,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = GrassColors.onThemeColor,
        style = MaterialTheme.typography.labelSmall,
    )
}
