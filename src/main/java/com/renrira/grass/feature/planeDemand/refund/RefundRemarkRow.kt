/*
 * Renders a single refund remark as a rounded card for the refund feature, with a header row
 * holding a source label and a timestamp above the remark's body text.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

// Draws one refund remark: its source and time on top, and its content text below.
@Composable
internal fun RefundRemarkRow(remark: RefundRemark) {
    // The card uses the shared background color at 65% opacity, so it reads as a lighter panel
    // over whatever lies behind it.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = GrassColors.backgroundColor.copy(alpha = 0.65f),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(11.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row {
                // Weight 1f gives the source label all width left over after the time text, which
                // pushes the time to the row's right edge.
                Text(
                    refundRemarkSourceText(remark.source),
                    modifier = Modifier.weight(1f),
                    color = GrassColors.primaryTextColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The time string is shown exactly as stored, with no formatting.
                Text(remark.time, color = GrassColors.mutedTextColor, fontSize = 11.sp)
            }
            // Content that is empty or only whitespace shows "--" instead, so the body line never
            // renders blank.
            Text(
                remark.content.takeIf { it.isNotBlank() } ?: "--",
                color = GrassColors.secondaryTextColor,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
