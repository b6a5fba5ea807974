/*
 * Holds one bottom sheet's appearance and dismissal settings and hands itself to
 * GrassBottomSheetManager to be shown or removed. Each instance gets a unique id from a shared
 * atomic counter and a visible flag that starts false. requestDismiss runs the optional callback
 * before dismissing, whereas dismiss skips it.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

class GrassBottomSheet(
    val containerColor: Color = GrassColors.bottomSheetColor,
    val scrimColor: Color = GrassColors.scrimColor,
    val navigationBarColor: Color = if (containerColor.alpha == 0f) {
        GrassColors.backgroundColor
    } else {
        containerColor
    },
    val maxHeightFraction: Float? = null,
    val contentHandlesNavigationBar: Boolean = false,
    val presentation: GrassBottomSheetPresentation = GrassBottomSheetPresentation.Floating,
    val dismissOnScrim: Boolean = true,
    val swipeToDismiss: Boolean = true,
    val avoidIme: Boolean = false,
    private val onDismissRequest: (() -> Unit)? = null,
    internal val content: @Composable ColumnScope.(GrassBottomSheet) -> Unit,
) {
    // The counter starts at 0 and incrementAndGet runs first, so the first sheet gets id 1.
    internal val id: Long = nextId.incrementAndGet()
    internal val visible = MutableStateFlow(false)

    // Returns the same instance so a sheet can be built and shown in one expression.
    fun show(): GrassBottomSheet {
        GrassBottomSheetManager.show(this)
        return this
    }

    fun dismiss() {
        GrassBottomSheetManager.dismiss(this)
    }

    internal fun requestDismiss() {
        onDismissRequest?.invoke()
        dismiss()
    }

    private companion object {
        private val nextId = AtomicLong(0)
    }
}
