/*
 * Callable object that draws the default-height page bottom spacer. InvoicePageSingletons invokes
 * it with the current item scope.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassPageBottomSpacer

internal object InvoicePageBottomSpacerItem {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        GrassPageBottomSpacer()
    }
}
