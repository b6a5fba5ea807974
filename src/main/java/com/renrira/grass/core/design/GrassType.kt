package com.renrira.grass.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles shared by design-system components.
 */
object GrassType {
    val Title = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
