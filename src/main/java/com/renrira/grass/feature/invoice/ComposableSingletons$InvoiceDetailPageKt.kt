package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

/**
 * Holds one shared instance of each item lambda, so every composition reuses the same objects
 * instead of allocating new ones.
 */
internal object `ComposableSingletons$InvoiceDetailPageKt` {
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1615187547,
            false,
            `ComposableSingletons$InvoiceDetailPageKt$1`
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This key differs from lambda_1's. Passing false leaves the lambda untracked.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1164988960,
            false,
            `ComposableSingletons$InvoiceDetailPageKt$2`
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
