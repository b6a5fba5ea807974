/*
 * Keeps a text WebSocket connected for as long as the calling coroutine runs, by watching the
 * connected flag and starting a reconnect loop each time it turns false.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.renrira.grass.core.network.GrassTextWebSocket

import kotlinx.coroutines.flow.collectLatest

/** WebSocket 持续保活，断开后按指数退避重试（最长间隔 15 秒），结束时断开连接。 */
internal suspend fun maintainSocketConnection(
    socket: GrassTextWebSocket,
    isSocketConnected: MutableState<Boolean>,
) {
    try {
        // collectLatest cancels a running reconnect loop when the flag changes, so each new
        // disconnect starts again from a 1-second delay.
        snapshotFlow { isSocketConnected.value }
            .collectLatest { connected -> reconnectWhileDisconnected(socket, isSocketConnected, connected) }
    } finally {
        // Runs on cancellation too, so stopping the caller closes the socket and clears the flag.
        socket.disconnect()
        isSocketConnected.value = false
    }
}
