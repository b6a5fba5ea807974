package com.renrira.grass.feature.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

/**
 * Shared item holders for the invoice list: lambda_1 wraps the top spacer, and lambda_2 the bottom
 * spacer.
 */
internal object `ComposableSingletons$InvoicePageKt` {
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1120004410,
            false,
            `ComposableSingletons$InvoicePageKt$1`
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Each lambda passes its own distinct key to composableLambdaInstance.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            414048957,
            false,
            `ComposableSingletons$InvoicePageKt$2`
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
