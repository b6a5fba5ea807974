package com.renrira.grass.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object GrassButtonDefaults {
    val CornerRadius = 1000.dp
    /**
     * Fifty percent corners give a pill shape at any button height.
     */
    val Shape = RoundedCornerShape(percent = 50)
    val MinimumTouchHeight = 48.dp
}
