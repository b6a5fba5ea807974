/*
 * Ties a socket to a DisposableEffect: disposing the effect disconnects the socket, and does
 * nothing when it is null.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.runtime.DisposableEffectResult

internal class CustomerServiceSocketDisposable(
	private val socket: CustomerServiceSocket?,
) : DisposableEffectResult {
	override fun dispose() {
		socket?.disconnect()
	}
}
