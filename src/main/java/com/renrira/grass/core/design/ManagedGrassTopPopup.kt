/*
 * Describes a top popup and tracks its own dismissal for GrassTopPopupManager. visible turns false
 * as soon as dismissal begins, and the manager drops the popup from its list after the animation
 * delay. dismiss removes the popup quietly, while requestDismiss also calls onDismissRequest once
 * it is removed.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

private val nextManagedPopupId = AtomicLong(0L)

internal class ManagedGrassTopPopup(
    val maxHeightFraction: Float,
    val scrimColor: Color = GrassColors.popupScrimColor,
    private val onDismissRequest: () -> Unit,
    val content: @Composable ColumnScope.() -> Unit,
) {
    val id: Long = nextManagedPopupId.incrementAndGet()
    val visible = MutableStateFlow(false)
    // Set by beginDismiss so that a second dismiss is ignored. show clears it again.
    private var dismissing = false

    fun show() {
        dismissing = false
        GrassTopPopupManager.show(this)
    }

    fun dismiss() {
        GrassTopPopupManager.dismiss(this, notifyOwner = false)
    }

    fun requestDismiss() {
        GrassTopPopupManager.dismiss(this, notifyOwner = true)
    }

    fun notifyOwner() {
        onDismissRequest()
    }

    fun beginDismiss(): Boolean {
        if (dismissing) return false
        dismissing = true
        visible.value = false
        return true
    }
}
