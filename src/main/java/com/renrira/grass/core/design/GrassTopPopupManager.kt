/*
 * Keeps the list of shown top popups, in the order they were shown, in a state flow. show appends
 * a popup unless its id is already listed. dismiss asks the popup to begin dismissing, then waits
 * TOP_POPUP_ANIMATION_MILLIS on the main dispatcher before it removes the popup. After removal it
 * optionally calls the owner's callback.
 */
package com.renrira.grass.core.design

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal object GrassTopPopupManager {
    val mutablePopups = MutableStateFlow<List<ManagedGrassTopPopup>>(emptyList())
    val popups: StateFlow<List<ManagedGrassTopPopup>> = mutablePopups.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun show(popup: ManagedGrassTopPopup) {
        if (mutablePopups.value.any { it.id == popup.id }) return
        mutablePopups.value = mutablePopups.value + popup
    }

    fun dismiss(
        popup: ManagedGrassTopPopup,
        notifyOwner: Boolean,
    ) {
        if (mutablePopups.value.none { it.id == popup.id }) return
        // beginDismiss returns false on repeat calls, so each dismissal launches only one delayed
        // removal.
        if (!popup.beginDismiss()) return
        scope.launch {
            delay(TOP_POPUP_ANIMATION_MILLIS)
            mutablePopups.value = mutablePopups.value.filterNot { it.id == popup.id }
            if (notifyOwner) popup.notifyOwner()
        }
    }
}
