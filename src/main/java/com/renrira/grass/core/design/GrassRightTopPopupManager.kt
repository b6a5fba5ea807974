/*
 * Keeps an ordered list of popups that UI code observes through popups. show appends a popup
 * unless one with the same id is already listed. dismiss first clears the popup's visible flag so
 * it can play its exit, then removes it by id after a delay on the main dispatcher.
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

internal object GrassRightTopPopupManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private const val EXIT_MILLIS = 360L

    private val mutablePopups = MutableStateFlow<List<ManagedGrassRightTopPopup>>(emptyList())
    val popups: StateFlow<List<ManagedGrassRightTopPopup>> = mutablePopups.asStateFlow()

    fun show(popup: ManagedGrassRightTopPopup) {
        // A repeated show with the same id changes nothing, so each id appears at most once.
        if (mutablePopups.value.any { it.id == popup.id }) return
        mutablePopups.value = mutablePopups.value + popup
    }

    fun dismiss(popup: ManagedGrassRightTopPopup) {
        // Ids not in the list are ignored. A second dismiss during the delay still passes this
        // check, but its later removal finds nothing to remove.
        if (mutablePopups.value.none { it.id == popup.id }) return
        popup.visible.value = false
        // The popup stays in the list for EXIT_MILLIS after being hidden.
        scope.launch {
            delay(EXIT_MILLIS)
            // The filter reads the list as it is after the delay, so popups shown in the meantime
            // are kept.
            mutablePopups.value = mutablePopups.value.filterNot { it.id == popup.id }
        }
    }
}
