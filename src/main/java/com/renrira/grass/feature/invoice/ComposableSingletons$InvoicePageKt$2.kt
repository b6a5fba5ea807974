package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.renrira.grass.core.design.GrassPageBottomSpacer_kHDZbjc
import kotlin.jvm.functions.Function3

internal object `ComposableSingletons$InvoicePageKt$2` : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Same skip rule as the top spacer: changed masked with 0x51 must equal 16, so 80 does not
     * skip.
     */
    override fun invoke(`$this$item`: LazyItemScope, composer: Composer, changed: Int) {
        // Skip recomposition when nothing relevant changed
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            GrassPageBottomSpacer_kHDZbjc(0.0f, composer, 0, 1)
        }
    }
}
