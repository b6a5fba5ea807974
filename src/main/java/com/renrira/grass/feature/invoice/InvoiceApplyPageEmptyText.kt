/*
 * Supplies the muted placeholder text shown when the invoice header list has no entries.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassColors
import kotlin.Unit

/**
 * The LazyItemScope receiver lets it be passed straight to a lazy list item call; 20 dp of top
 * padding only.
 */
internal val InvoiceApplyPageEmptyText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "暂无发票抬头",
        modifier = Modifier.padding(top = 20.dp),
        color = GrassColors.mutedTextColor,
    )
}
