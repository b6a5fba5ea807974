package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Card header: cabin choice, a divider, then the specified-flight toggle. Both callbacks write
 * straight into the states passed in, so the caller keeps ownership of the values.
 */
internal class DemandCardTopContent(
    private val cabinState: MutableIntState,
    private val specifiedState: MutableState<Boolean>,
    private val needInvoiceState: MutableState<Boolean>,
    private val needItineraryState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        demandCard: ColumnScope,
    ) {
        val cabin = cabinState.intValue
        // The setter is built only on first composition and then reused, so the row always
        // receives the same callback object.
        val onCabinChange = remember { { selected: Int -> cabinState.intValue = selected } }
        CabinPreferenceRow(
            selected = cabin,
            onSelected = onCabinChange,
        )
        DemandDivider()
        val specified = specifiedState.value
        // Same pattern, so the toggle's setter never shares a slot with the cabin setter.
        val onSpecifiedChange = remember { { enabled: Boolean -> specifiedState.value = enabled } }
        SpecifiedFlightRow(
            enabled = specified,
            onEnabledChange = onSpecifiedChange,
        )
    }

    private fun onNeedInvoiceChange(needInvoice: Boolean) {
        needInvoiceState.value = needInvoice
    }

    private fun onNeedItineraryChange(needItinerary: Boolean) {
        needItineraryState.value = needItinerary
    }
}
