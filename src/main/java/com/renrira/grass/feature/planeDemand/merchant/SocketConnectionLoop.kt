/*
 * Keeps the socket reconnecting while the calling coroutine runs. Each time the observed flag
 * turns false, it retries with backoff, and a new flag value cancels the retry loop already
 * running. Leaving, including by cancellation, disconnects the socket and clears the flag.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.snapshotFlow

import com.renrira.grass.core.network.GrassTextWebSocket

import kotlin.ranges.coerceAtMost

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

internal suspend fun socketConnectionLoop(
    socket: GrassTextWebSocket,
    isSocketConnected: () -> Boolean,
    setSocketConnected: (Boolean) -> Unit
) {
    try {
        delay(80)
        snapshotFlow { isSocketConnected() }.collectLatest { connected: Boolean ->
            if (connected) return@collectLatest

            var reconnectDelay = 1000L
            while (!isSocketConnected()) {
                socket.connect()
                delay(reconnectDelay)
                // The delays go 1s, 2s, 4s, 8s, then stay at 15s.
                reconnectDelay = (reconnectDelay * 2).coerceAtMost(15_000L)
            }
        }
    } finally {
        socket.disconnect()
        setSocketConnected(false)
    }
}
