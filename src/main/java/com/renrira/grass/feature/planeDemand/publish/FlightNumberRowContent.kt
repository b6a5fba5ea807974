/*
 * Renders the flight number text input for a demand row, reading flightNoState on each composition
 * and writing every edit back into it.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FlightNumberRowContent(
    private val flightNoState: MutableState<String>,
    private val specifiedFlightFocusRequestState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        demandRow: RowScope,
    ) {
        val flightNo = flightNoState.value
        val onValueChange = remember { { value: String -> flightNoState.value = value } }
        // The remembered FlightNoFocusRef gives InlineInput a stable onFocus object that calls
        // bringSpecifiedFlightIntoView on the same state the airline field uses.
        val bringIntoViewOnFocus: () -> Unit = remember { FlightNoFocusRef(specifiedFlightFocusRequestState) }
        InlineInput(
            flightNo,
            onValueChange,
            "例如 MU5411",
            onFocus = bringIntoViewOnFocus,
        )
    }
}
