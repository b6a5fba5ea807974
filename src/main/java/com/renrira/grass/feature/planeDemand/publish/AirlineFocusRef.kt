/*
 * Wraps the shared specified-flight focus state in a no-argument function object that calls
 * bringSpecifiedFlightIntoView on it when invoked.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.MutableIntState

internal class AirlineFocusRef(
    private val specifiedFlightFocusRequestState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        specifiedFlightFocusRequestState.bringSpecifiedFlightIntoView()
    }
}
