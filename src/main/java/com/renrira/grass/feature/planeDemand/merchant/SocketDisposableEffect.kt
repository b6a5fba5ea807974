/*
 * Disposal handle for a Compose effect that disconnects the socket, if one was given, when the
 * effect leaves.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.DisposableEffectResult

import com.renrira.grass.core.network.GrassTextWebSocket

class SocketDisposableEffect(
    private val socket: GrassTextWebSocket?
) : DisposableEffectResult {
    override fun dispose() {
        socket?.disconnect()
    }
}
