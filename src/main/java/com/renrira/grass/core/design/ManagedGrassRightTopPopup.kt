/*
 * Describes a popup anchored at the top right, with its size, offsets, scrim and content. It hands
 * itself to GrassRightTopPopupManager to be shown or dismissed.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

private val nextManagedRightTopPopupId = AtomicLong(0L)

internal class ManagedGrassRightTopPopup(
    val initialSize: DpSize,
    val widthFraction: Float,
    val height: Dp,
    val topOffset: Dp,
    val endOffset: Dp,
    val initialTopOffset: Dp,
    val scrimColor: Color,
    private val onDismissRequest: () -> Unit,
    val content: @Composable ColumnScope.() -> Unit,
) {
    // The file-level counter gives each instance a distinct id.
    val id: Long = nextManagedRightTopPopupId.incrementAndGet()
    val visible = MutableStateFlow(false)

    fun show() {
        GrassRightTopPopupManager.show(this)
    }

    fun dismiss() {
        GrassRightTopPopupManager.dismiss(this)
    }

    // Unlike dismiss, this first calls the owner's onDismissRequest and then removes the popup.
    fun requestDismiss() {
        onDismissRequest()
        dismiss()
    }
}
