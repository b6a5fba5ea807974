/*
 * Wraps GrassTextWebSocket for the user support endpoint. It forwards text frames, errors and
 * connection changes to the caller's callbacks, and connect and disconnect delegate straight to
 * it.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassTextWebSocket

class CustomerServiceSocket(
    private val api: ApiClient,
    private val onMessage: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onConnectionStateChanged: (Boolean) -> Unit,
) {
    /**
     * urlProvider is a lambda, so the URL is produced from api when the socket asks for it rather
     * than once at construction.
     */
    private val socket = GrassTextWebSocket(
        api = api,
        urlProvider = { this.api.customServiceWebSocketUrl("/v1/user/support/ws") },
        onMessage = onMessage,
        onError = onError,
        onConnectionStateChanged = onConnectionStateChanged,
    )

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }
}
