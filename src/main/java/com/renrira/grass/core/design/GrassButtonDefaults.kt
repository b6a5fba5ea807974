/*
 * Shared button values; a 50 percent rounded shape gives pill-shaped ends at any height.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object GrassButtonDefaults {
    val cornerRadius = 1000.dp
    val shape = RoundedCornerShape(percent = 50)
    val minimumTouchHeight = 48.dp
}
