package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Card header: cabin choice, a divider, then the specified-flight toggle. Both callbacks write
 * straight into the states passed in, so the caller keeps ownership of the values.
 */
internal class DemandCardTopContent(
    private val cabinState: MutableIntState,
    private val specifiedState: MutableState<Boolean>,
    private val needInvoiceState: MutableState<Boolean>,
    private val needItineraryState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        demandCard: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Inputs unchanged since the last composition: skip this group.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val cabin = cabinState.intValue
            // Each replace-group key must stay fixed between passes and differ from its sibling
            // groups. Start and end must pair up on every path.
            composer.startReplaceGroup(1007043525)
            // Composer.Empty means this slot holds nothing yet. The setter is built only on first
            // composition and then reused, so the row always receives the same callback object.
            var rememberedCabinChange = composer.rememberedValue()
            if (rememberedCabinChange == Composer.Empty) {
                rememberedCabinChange = { selected: Int -> cabinState.intValue = selected }
                composer.updateRememberedValue(rememberedCabinChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onCabinChange = rememberedCabinChange as (Int) -> Unit
            composer.endReplaceGroup()
            CabinPreferenceRow(
                selected = cabin,
                onSelected = onCabinChange,
                composer = composer,
                changed = 48,
            )
            DemandDivider(null, composer, 0, 1)
            val specified = specifiedState.value
            composer.startReplaceGroup(1007046505)
            // Same pattern in its own group, so the toggle's setter never shares a slot with the
            // cabin setter.
            var rememberedSpecifiedChange = composer.rememberedValue()
            if (rememberedSpecifiedChange == Composer.Empty) {
                rememberedSpecifiedChange = { enabled: Boolean -> specifiedState.value = enabled }
                composer.updateRememberedValue(rememberedSpecifiedChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onSpecifiedChange = rememberedSpecifiedChange as (Boolean) -> Unit
            composer.endReplaceGroup()
            SpecifiedFlightRow(
                enabled = specified,
                onEnabledChange = onSpecifiedChange,
                composer = composer,
                changed = 48,
            )
        }
    }

    private fun onNeedInvoiceChange(needInvoice: Boolean) {
        needInvoiceState.value = needInvoice
    }

    private fun onNeedItineraryChange(needItinerary: Boolean) {
        needItineraryState.value = needItinerary
    }
}
