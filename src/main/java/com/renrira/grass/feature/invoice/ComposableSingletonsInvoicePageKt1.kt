package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassPageTopSpacer

internal object ComposableSingletonsInvoicePageKt1 {
    @Composable
    operator fun invoke(`$this$item`: LazyItemScope) {
        GrassPageTopSpacer(65.dp)
    }
}
