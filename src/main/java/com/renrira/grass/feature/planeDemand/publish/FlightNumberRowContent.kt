package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Flight number input. Each edit replaces flightNoState with the new text, and focusing the field
 * runs the shared bring-into-view call.
 */
internal class FlightNumberRowContent(
    private val flightNoState: MutableState<String>,
    private val specifiedFlightFocusRequestState: MutableIntState,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        demandRow: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Inputs unchanged since the last composition: skip this group.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val flightNo = flightNoState.value
            composer.startReplaceGroup(-215218617)
            var rememberedValueChange = composer.rememberedValue()
            if (rememberedValueChange == Composer.Empty) {
                rememberedValueChange = { value: String -> flightNoState.value = value }
                composer.updateRememberedValue(rememberedValueChange)
            }
            @Suppress("UNCHECKED_CAST")
            val onValueChange = rememberedValueChange as (String) -> Unit
            composer.endReplaceGroup()
            // A separate group with its own key keeps the focus callable in a slot apart from the
            // value-change setter above.
            composer.startReplaceGroup(-215215020)
            var rememberedFocusRef = composer.rememberedValue()
            // Built once and then reused, so the input sees the same focus callback across
            // recompositions.
            if (rememberedFocusRef == Composer.Empty) {
                rememberedFocusRef = FlightNoFocusRef(specifiedFlightFocusRequestState)
                composer.updateRememberedValue(rememberedFocusRef)
            }
            @Suppress("UNCHECKED_CAST")
            val bringIntoViewOnFocus = rememberedFocusRef as () -> Unit
            composer.endReplaceGroup()
            InlineInput(
                flightNo,
                onValueChange,
                "例如 MU5411",
                0,
                false,
                bringIntoViewOnFocus,
                composer,
                197040,
                24,
            )
        }
    }
}
