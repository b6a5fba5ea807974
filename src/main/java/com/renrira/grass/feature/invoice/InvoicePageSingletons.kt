package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shared item holders for the invoice list: its top and bottom spacers.
 */
internal object InvoicePageSingletons {
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit =
        { InvoicePageTopSpacerItem(this) }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
        { InvoicePageBottomSpacerItem(this) }
}
