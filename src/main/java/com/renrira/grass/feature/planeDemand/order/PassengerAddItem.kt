/*
 * Draws the button that starts adding a passenger. It is a full-width surface with the design
 * system's button shape and minimum touch height, and it calls the held onAdd callback when
 * tapped. Its label is a centred row of a plus icon and bold text, built by a private composable,
 * so the class itself holds only the clickable frame.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors

/** Add passenger button in the passenger select sheet. */
internal class PassengerAddItem(private val onAdd: () -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Clipping to the button shape before clickable keeps the ripple inside the rounded
        // outline. The fixed height comes from GrassButtonDefaults.minimumTouchHeight.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(GrassButtonDefaults.minimumTouchHeight)
                .clip(GrassButtonDefaults.shape)
                .clickable(onClick = onAdd),
            shape = GrassButtonDefaults.shape,
            color = GrassColors.surfaceColor,
            content = { PassengerAddContent() },
        )
    }
}

/** The add button's label: a plus and 「新增乘机人」. */
@Composable
private fun PassengerAddContent() {
    // The Box centres the row both ways inside the full-width, fixed-height surface.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has no content description because the text beside it already names the
            // action.
            Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = GrassColors.primaryTextColor)
            Text("新增乘机人", color = GrassColors.primaryTextColor, fontWeight = FontWeight.Bold)
        }
    }
}
