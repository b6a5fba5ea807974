/*
 * Keeps one OkHttp text socket open on demand and delivers incoming text and state changes to
 * callbacks on the main thread. send() queues messages while no socket is open and calls
 * connect(). The listener's onOpen sends that queue in order before it reports connected. Every
 * change to the socket, the flags or the queue happens under lock, and events from a socket that
 * is no longer current are ignored. disconnect() empties the queue and suppresses every later
 * callback until connect() runs again.
 */
package com.renrira.grass.core.network

import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class GrassTextWebSocket(
    private val api: ApiClient,
    private val urlProvider: () -> String,
    private val onMessage: (String) -> Unit,
    private val onError: (String) -> Unit = {},
    private val onConnectionStateChanged: (Boolean) -> Unit = {}
) {
    // Posting through this handler makes onMessage, onError and state callbacks run on the main
    // thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    // Holds messages waiting for an open socket, oldest first, and is only touched under lock.
    private val pendingMessages = ArrayDeque<String>()
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var active = false
    @Volatile private var connected = false

    fun connect() {
        synchronized(lock) {
            active = true
            // A socket that is still opening or already open is reused, so repeated connect()
            // calls never create a second one, while active is still set so its callbacks get
            // delivered.
            if (webSocket != null) return
            webSocket = api.webSocketClient().newWebSocket(
                api.webSocketRequest(urlProvider()),
                Listener()
            )
        }
    }

    fun send(message: String) {
        val sent = synchronized(lock) {
            val socket = webSocket
            // Until onOpen sets connected, the socket exists but messages are queued, which keeps
            // them in send order during the flush.
            if (!connected || socket == null) {
                pendingMessages.addLast(message)
                false
            } else if (socket.send(message)) {
                true
            } else {
                // OkHttp's send returns false when the socket is closing or its outgoing buffer is
                // full, so the message is kept for the next open.
                pendingMessages.addLast(message)
                false
            }
        }
        // While a socket is pending, connect() returns early, so a new socket is opened only after
        // failure, close or disconnect() has cleared webSocket.
        if (!sent) connect()
    }

    fun disconnect() {
        val socket = synchronized(lock) {
            // Clearing active here makes dispatch drop events the old socket raises while closing,
            // including callbacks already posted.
            active = false
            connected = false
            pendingMessages.clear()
            val current = webSocket
            webSocket = null
            current
        }
        // Code 1000 is the WebSocket normal-closure code, and close runs after the lock is
        // released.
        socket?.close(1000, "leave")
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val flushed = synchronized(lock) {
                // Skips an open event that arrives after disconnect(), or one from a socket that
                // has since been replaced.
                if (!active || this@GrassTextWebSocket.webSocket !== webSocket) return
                connected = true
                val queued = buildList {
                    while (pendingMessages.isNotEmpty()) add(pendingMessages.removeFirst())
                }
                // Flush queued messages while holding the lock so later send() calls stay behind
                // them; on the first failure re-queue the rest and report disconnected.
                var allSent = true
                for ((index, message) in queued.withIndex()) {
                    if (!webSocket.send(message)) {
                        // Example: with a queue of a, b, c, if b fails then b and c go back to the
                        // queue and a is not resent.
                        pendingMessages.addAll(queued.subList(index, queued.size))
                        connected = false
                        allSent = false
                        break
                    }
                }
                allSent
            }
            // If the flush failed, flushed is false, so callbacks see disconnected even though the
            // socket opened.
            dispatchConnectionState(flushed)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // "-1" and "-2" are error codes sent by the server.
            when (text) {
                "-1" -> dispatch { onError("网络错误，请稍后重试") }
                "-2" -> dispatch { onError("格式错误，请稍后重试") }
                else -> dispatch { onMessage(text) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val (clearedCurrent, stillActive) = synchronized(lock) {
                // Only the current socket may clear state, so a failure from a stale socket cannot
                // wipe out a newer connection.
                val current = this@GrassTextWebSocket.webSocket === webSocket
                if (current) {
                    connected = false
                    this@GrassTextWebSocket.webSocket = null
                }
                current to active
            }
            if (clearedCurrent) dispatchConnectionState(false)
            // The error text falls back to a fixed message when the throwable carries none.
            if (stillActive) dispatch { onError(t.message ?: "网络错误，请稍后重试") }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            val clearedCurrent = synchronized(lock) {
                // Same identity check as onFailure, but a normal close reports no error.
                val current = this@GrassTextWebSocket.webSocket === webSocket
                if (current) {
                    connected = false
                    this@GrassTextWebSocket.webSocket = null
                }
                current
            }
            if (clearedCurrent) dispatchConnectionState(false)
        }
    }

    private fun dispatchConnectionState(isConnected: Boolean) {
        dispatch { onConnectionStateChanged(isConnected) }
    }

    private fun dispatch(block: () -> Unit) {
        // Checked both before posting and when the block runs, so a disconnect() in between still
        // suppresses the callback.
        if (!active) return
        mainHandler.post {
            if (active) block()
        }
    }
}
