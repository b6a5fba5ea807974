/*
 * Builds a row that clips to the shared button shape, strokes a 1dp theme-coloured border, and
 * handles taps through grassPressScaleClickable with pressedScale 1.05f. The text and the optional
 * icon both use the theme colour.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A text button drawn as a theme-coloured outline, with an optional leading icon.
 */
@Composable
fun OutlineTextActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillWidth: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // Order matters here. fillMaxWidth goes onto the caller's modifier first, and clip comes
    // before the click handling so its press drawing stays inside the shape. Padding comes last,
    // so the border and click area include the 12dp inset. The enabled flag only reaches the click
    // modifier, so the colours stay the same either way.
    Row(
        modifier = (if (fillWidth) modifier.fillMaxWidth() else modifier)
            .clip(GrassButtonDefaults.shape)
            .border(1.dp, GrassColors.themeColor, GrassButtonDefaults.shape)
            .grassPressScaleClickable(onClick = onClick, pressedScale = 1.05f, enabled = enabled)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(14.dp), tint = GrassColors.themeColor) }
        Text(text, color = GrassColors.themeColor, fontSize = 13.sp)
    }
}
