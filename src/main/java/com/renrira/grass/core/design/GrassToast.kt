/*
 * Keeps at most one toast, published through message. show, success, warning and error all go
 * through pop, which sets the current toast, and dismiss clears it by id. A call made while a
 * toast is present is dropped, not queued.
 */
package com.renrira.grass.core.design

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GrassToast {
    private val mutableMessage = MutableStateFlow<GrassToastMessage?>(null)
    private val nextId = AtomicLong(0L)
    internal val message: StateFlow<GrassToastMessage?> = mutableMessage.asStateFlow()

    @Synchronized
    fun show(text: String, durationMillis: Long = 2_000L) {
        pop(text = text, durationMillis = durationMillis)
    }

    @Synchronized
    fun success(text: String, durationMillis: Long = 2_000L) {
        pop(text = text, yes = true, durationMillis = durationMillis)
    }

    @Synchronized
    fun warning(text: String, durationMillis: Long = 2_000L) {
        pop(text = text, warn = true, durationMillis = durationMillis)
    }

    @Synchronized
    fun error(text: String, durationMillis: Long = 2_000L) {
        pop(text = text, err = true, durationMillis = durationMillis)
    }

    @Synchronized
    fun pop(
        text: String = "",
        yes: Boolean = false,
        warn: Boolean = false,
        err: Boolean = false,
        durationMillis: Long = 2_000L,
    ) {
        if (text.isBlank()) return
        // A toast already on screen blocks this one, so a second call made before dismiss is lost.
        if (mutableMessage.value != null) return
        // Error wins over Warning, then Success: pop(yes = true, err = true) yields Error.
        val type = when {
            err -> GrassToastType.Error
            warn -> GrassToastType.Warning
            yes -> GrassToastType.Success
            else -> GrassToastType.Normal
        }
        // Shorter durations are raised to 500 ms, so durationMillis = 100 becomes 500.
        mutableMessage.value = GrassToastMessage(
            id = nextId.incrementAndGet(),
            text = text,
            type = type,
            durationMillis = durationMillis.coerceAtLeast(500L),
        )
    }

    @Synchronized
    internal fun dismiss(id: Long) {
        // Matching the id stops a late dismiss for an older toast from clearing a newer one.
        if (mutableMessage.value?.id == id) {
            mutableMessage.value = null
        }
    }
}
