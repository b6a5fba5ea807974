/*
 * Draws a titled single-choice list of refund reasons, where each reason is an integer code paired
 * with its label. The shared MutableIntState holds the chosen code. A row shows as selected when
 * its code equals that value, and clicking a row writes its code back. That write recomposes the
 * rows, so the mark moves to the clicked one.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

/** 退票原因 */
class PlaneDemandRefundReasonCard(
    private val reasons: List<Pair<Int, String>>,
    private val reason: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("退票原因", fontWeight = FontWeight.SemiBold)
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With an empty list only the title appears. If the state holds a code no entry has,
            // no row is selected. If two entries share a code, both show as selected.
            reasons.forEach { item ->
                // The click handler is remembered per reason entry
                RefundReasonRow(item.second, reason.intValue == item.first, remember(item) { { reason.intValue = item.first } })
            }
        }
    }
}
