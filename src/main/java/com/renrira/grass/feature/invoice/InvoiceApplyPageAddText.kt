/*
 * Stores a composable lambda that draws the "add invoice header" label in the theme colour with
 * medium font weight.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassColors
import kotlin.Unit

/**
 * It has no receiver, so it can fill any plain composable content slot; 14 dp of padding surrounds
 * the text on all sides.
 */
internal val InvoiceApplyPageAddText: @Composable () -> Unit = {
    Text(
        text = "+  新增发票抬头",
        modifier = Modifier.padding(14.dp),
        color = GrassColors.themeColor,
        fontWeight = FontWeight.Medium,
    )
}
