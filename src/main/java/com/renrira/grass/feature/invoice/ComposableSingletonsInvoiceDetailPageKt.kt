package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer

/**
 * Holds one shared instance of each item lambda of the invoice detail list: lambda_1 is the top
 * spacer, lambda_2 the bottom spacer.
 */
internal object ComposableSingletonsInvoiceDetailPageKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit =
        { GrassPageTopSpacer(65.dp) }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit =
        { GrassPageBottomSpacer() }
}
