package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassPageBottomSpacer

internal object ComposableSingletonsInvoicePageKt2 {
    @Composable
    operator fun invoke(`$this$item`: LazyItemScope) {
        GrassPageBottomSpacer()
    }
}
