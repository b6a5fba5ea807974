package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Departure time chip. A tap sets the picker target to "dep", which is distinct from the "arr",
 * "start" and "end" used by the other time fields.
 */
internal class DepartureTimeChipContent(
    private val depTimeState: MutableState<String>,
    private val timePickerTargetState: MutableState<String>,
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
            val depTime = depTimeState.value
            composer.startReplaceGroup(-215229870)
            // Stored once, so the chip gets the same click lambda on every recomposition.
            var rememberedClick = composer.rememberedValue()
            if (rememberedClick == Composer.Empty) {
                rememberedClick = { timePickerTargetState.value = "dep" }
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            composer.endReplaceGroup()
            TimeChip(depTime, 0, onClick, composer, 384, 2)
        }
    }
}
