package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared item holders for the invoice list: lambda_1 wraps the top spacer, and lambda_2 the bottom
 * spacer.
 */
internal object ComposableSingletonsInvoicePageKt {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit =
        { ComposableSingletonsInvoicePageKt1(this) }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit =
        { ComposableSingletonsInvoicePageKt2(this) }
}
