/*
 * Forwards the scroll Modifier to content through explicit Composer and change-flag arguments, and
 * either runs content or skips to the group end depending on those flags.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** GrassPullRefresh 的内容块，把滚动用的 Modifier 转交给 [content]。 */
internal class TripListScrollWrapperB(
    private val content: (Modifier, Composer, Int) -> Unit,
) : (BoxScope, Modifier, Composer, Int) -> Unit {
    override fun invoke(
        boxScope: BoxScope,
        scrollModifier: Modifier,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        if (changed and 0x70 == 0) {
            // Example: when changed is 0 and the modifier is unchanged, dirty becomes 0x10, which
            // fails the 0x90 test below, so content runs.
            dirty = dirty or if (composer.changed(scrollModifier)) 0x20 else 0x10
        }
        if (dirty and 0x2d1 != 0x90 || !composer.skipping) {
            content(scrollModifier, composer, dirty shr 3 and 0xe or 0x30)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
