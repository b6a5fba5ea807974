/*
 * Groups an icon, its tint color and a background color into one immutable value.
 */
package com.renrira.grass.feature.other

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class StationMessageVisual(
    val icon: ImageVector,
    val iconColor: Color,
    val backgroundColor: Color,
)
