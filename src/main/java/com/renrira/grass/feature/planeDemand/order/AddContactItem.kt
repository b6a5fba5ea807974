/*
 * Draws a full-width, button-height add-contact bar: a rounded surface whose whole area calls
 * onAdd when tapped, with a tinted plus icon and a bold label centered inside. Its height and
 * shape come from GrassButtonDefaults, so the bar matches the app's button styling.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors

@Composable
internal fun AddContactItem(onAdd: () -> Unit) {
    // Clip comes before clickable in the chain, so the press indication is cut to the same rounded
    // shape the Surface paints; in the other order the ripple would spill past the corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(GrassButtonDefaults.minimumTouchHeight)
            .clip(GrassButtonDefaults.shape)
            .clickable(onClick = onAdd),
        shape = GrassButtonDefaults.shape,
        color = GrassColors.surfaceColor,
    ) {
        // The Box centers the icon-and-label row horizontally across the full width of the bar.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null description marks the icon as decorative; the label text beside it
                // carries the meaning.
                Image(
                    painter = rememberVectorPainter(Icons.Rounded.Add),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(GrassColors.primaryTextColor),
                )
                Text("新增联系人", color = GrassColors.primaryTextColor, fontWeight = FontWeight.Bold)
            }
        }
    }
}
