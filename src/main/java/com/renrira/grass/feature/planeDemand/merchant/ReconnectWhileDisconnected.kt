/*
 * Calls connect repeatedly until the shared flag reports a connection, waiting longer after each
 * attempt.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.network.GrassTextWebSocket

import kotlinx.coroutines.delay

internal suspend fun reconnectWhileDisconnected(
    socket: GrassTextWebSocket,
    isSocketConnected: MutableState<Boolean>,
    connected: Boolean,
) {
    if (connected) return
    var delayMs = 1000L
    while (!isSocketConnected.value) {
        socket.connect()
        delay(delayMs)
        // The waits run 1 s, 2 s, 4 s and 8 s, then stay at 15 s.
        delayMs = (delayMs * 2).coerceAtMost(15000L)
    }
}
