/*
 * Draws a compact "已下单" badge as one padded row: a check-circle icon, the text and a chevron, all
 * in the theme color and spaced 4dp apart. Both icons have a null contentDescription, so
 * accessibility services read only the text. The object takes no parameters, so every badge looks
 * the same.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors

internal object PlaneDemandOrderedBadge {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // At 13dp this icon is one step larger than the 12dp chevron at the end of the row.
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = GrassColors.themeColor,
            )
            Text(
                text = "已下单",
                color = GrassColors.themeColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
            // The trailing chevron is purely visual here, because the row sets no click handler.
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = GrassColors.themeColor,
            )
        }
    }
}
