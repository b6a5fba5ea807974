/*
 * Callable object that draws the 65dp page top spacer, the same top gap the detail list uses.
 * InvoicePageSingletons invokes it with the item scope.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassPageTopSpacer

internal object InvoicePageTopSpacerItem {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        GrassPageTopSpacer(65.dp)
    }
}
