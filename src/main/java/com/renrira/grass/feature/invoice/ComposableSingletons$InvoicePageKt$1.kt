package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassPageTopSpacer_kHDZbjc
import kotlin.jvm.functions.Function3

internal object `ComposableSingletons$InvoicePageKt$1` : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Skipping needs bit 0x10 set and bits 0x01 and 0x40 clear in changed. For example, 16 skips
     * and 17 does not.
     */
    override fun invoke(`$this$item`: LazyItemScope, composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            GrassPageTopSpacer_kHDZbjc(65.dp, composer, 6, 0)
        }
    }
}
