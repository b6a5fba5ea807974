/*
 * Renders a refund's process steps in a card: the steps are derived from the refund, then drawn in
 * order, each row told whether it is the final one.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

// Draws the refund process card, listing each step under a section title.
@Composable
internal fun RefundProcessCard(refund: PlaneDemandRefund) {
    val steps = refundProcessSteps(refund)
    GrassCard {
        SectionTitle("退票流程")
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // With three steps lastIndex is 2, so only the third row gets true; an empty list
            // draws no rows.
            steps.forEachIndexed { i, step -> ProcessRow(step, i == steps.lastIndex) }
        }
    }
}
