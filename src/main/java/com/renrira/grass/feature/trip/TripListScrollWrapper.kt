/*
 * Adapts content that takes only a Modifier to a composable called with a BoxScope and a scroll
 * Modifier.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** GrassPullRefresh 的内容块，把滚动用的 Modifier 转交给 [content]。 */
internal class TripListScrollWrapper(
    private val content: @Composable (Modifier) -> Unit,
) {
    /**
     * Because this is an operator function, callers can invoke an instance directly like a
     * function.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
        scrollModifier: Modifier,
    ) {
        content(scrollModifier)
    }
}
