/*
 * Renders the airline text input for a demand row, reading airlineState on each composition and
 * writing every edit back into it.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AirlineRowContent(
    private val airlineState: MutableState<String>,
    private val specifiedFlightFocusRequestState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        demandRow: RowScope,
    ) {
        val airline = airlineState.value
        val onValueChange = remember { { value: String -> airlineState.value = value } }
        // Remembering the AirlineFocusRef keeps one instance per call site, so InlineInput gets a
        // stable onFocus object that calls bringSpecifiedFlightIntoView on the shared state.
        val bringIntoViewOnFocus: () -> Unit = remember { AirlineFocusRef(specifiedFlightFocusRequestState) }
        InlineInput(
            airline,
            onValueChange,
            "例如 东方航空",
            onFocus = bringIntoViewOnFocus,
        )
    }
}
