package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Arrival time chip. A tap sets the picker target to "arr", which keeps it apart from the
 * departure and range fields.
 */
internal class ArrivalTimeChipContent(
    private val arrTimeState: MutableState<String>,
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
            val arrTime = arrTimeState.value
            composer.startReplaceGroup(-215225870)
            // Stored once, so the chip gets the same click lambda on every recomposition.
            var rememberedClick = composer.rememberedValue()
            if (rememberedClick == Composer.Empty) {
                rememberedClick = { timePickerTargetState.value = "arr" }
                composer.updateRememberedValue(rememberedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedClick as () -> Unit
            composer.endReplaceGroup()
            TimeChip(arrTime, 0, onClick, composer, 384, 2)
        }
    }
}
