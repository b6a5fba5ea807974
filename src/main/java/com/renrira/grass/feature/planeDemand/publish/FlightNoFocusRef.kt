/*
 * Function object that calls bringSpecifiedFlightIntoView on the shared specified-flight focus
 * state when invoked, in the same way as AirlineFocusRef.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.MutableIntState

internal class FlightNoFocusRef(
    private val specifiedFlightFocusRequestState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        specifiedFlightFocusRequestState.bringSpecifiedFlightIntoView()
    }
}
