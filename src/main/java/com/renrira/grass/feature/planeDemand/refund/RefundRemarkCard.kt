/*
 * Draws the refund remark card from a caller-supplied list of RefundRemark and two callbacks, and
 * holds no state of its own, so every tap is passed straight back to the caller. Each
 * recomposition with a new list rebuilds the body, and each shown entry is drawn by
 * RefundRemarkRow.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors

/**
 * Shows the refund remark card: a header with a reply action, the latest three remarks,
 * and a button to show all of them when there are more than three.
 */
@Composable
fun RefundRemarkCard(
    remarks: List<RefundRemark>,
    onReply: () -> Unit,
    onShowAll: () -> Unit,
) {
    GrassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the reply pill leaves free, which pushes
            // the pill to the right end of the row.
            Box(Modifier.weight(1f)) {
                SectionTitle("备注记录")
            }
            // Clipping before clickable keeps both the ripple and the touch area inside the
            // circle.
            Surface(
                shape = CircleShape,
                color = GrassColors.themeColor.copy(alpha = 0.1f),
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onReply),
            ) {
                Text(
                    text = "回复",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = GrassColors.themeColor,
                    fontSize = 12.sp,
                )
            }
        }

        // spacedBy puts 10dp between the "..." strip and each row that follows it, and adds
        // nothing around a single child.
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (remarks.isEmpty()) {
                Text(
                    text = "暂无备注",
                    color = GrassColors.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The test is strictly greater than three. With exactly three remarks all of them
                // show and no strip appears. With five, the strip appears and two remarks are
                // hidden.
                if (remarks.size > 3) {
                    // Clip and background both use GrassButtonDefaults.shape, so the ripple
                    // matches the tinted area.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(28.dp)
                            .clip(GrassButtonDefaults.shape)
                            .background(
                                GrassColors.themeColor.copy(alpha = 0.08f),
                                GrassButtonDefaults.shape,
                            )
                            .clickable(onClick = onShowAll),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "...",
                            color = GrassColors.themeColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // takeLast keeps list order, so the final entries of remarks show in the order
                // given. With two remarks, both show.
                remarks.takeLast(3).forEach { remark ->
                    RefundRemarkRow(remark)
                }
            }
        }
    }
}
