package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer

/**
 * Holds one shared instance of each item lambda of the invoice detail list: its top and bottom
 * spacers.
 */
internal object InvoiceDetailPageSingletons {
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit =
        { GrassPageTopSpacer(65.dp) }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
        { GrassPageBottomSpacer() }
}
