package com.renrira.grass.core.design

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object GrassBottomSheetManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private const val EXIT_MILLIS = 360L
    private val exitJobs = mutableMapOf<Long, Job>()

    private val mutableSheets = MutableStateFlow<List<GrassBottomSheet>>(emptyList())
    val sheets: StateFlow<List<GrassBottomSheet>> = mutableSheets.asStateFlow()

    fun show(sheet: GrassBottomSheet) {
        // A sheet whose id is already listed is ignored, so showing it twice still leaves one
        // entry. A sheet still in its exit delay is made visible again and moved to the top.
        val closing = exitJobs.remove(sheet.id)
        if (closing != null) {
            closing.cancel()
            sheet.visible.value = true
        } else if (mutableSheets.value.any { it.id == sheet.id }) {
            return
        }
        mutableSheets.value = mutableSheets.value.filterNot { it.id == sheet.id } + sheet
    }

    fun dismiss(sheet: GrassBottomSheet) {
        if (mutableSheets.value.none { it.id == sheet.id } || sheet.id in exitJobs) return

        // Hide first, then drop the sheet from the list once the exit delay has passed.
        sheet.visible.value = false
        exitJobs[sheet.id] = scope.launch {
            // The sheet stays in the list for the exit delay. A second dismiss during that time
            // is ignored because a removal is already pending.
            delay(EXIT_MILLIS)
            exitJobs.remove(sheet.id)
            mutableSheets.value = mutableSheets.value.filterNot { it.id == sheet.id }
        }
    }

    fun dismissTop() {
        mutableSheets.value.lastOrNull { it.id !in exitJobs }?.let(::dismiss)
    }

    fun dismissAll() {
        // Each dismiss replaces the list instead of changing it, so this loop runs over a fixed
        // snapshot.
        mutableSheets.value.forEach(::dismiss)
    }
}
