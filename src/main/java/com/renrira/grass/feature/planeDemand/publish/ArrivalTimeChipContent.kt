/*
 * Shows the arrival time as a chip that, when clicked, sets the shared time picker target to the
 * arrival key.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ArrivalTimeChipContent(
    private val arrTimeState: MutableState<String>,
    private val timePickerTargetState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        demandRow: RowScope,
    ) {
        val arrTime = arrTimeState.value
        // Other time controls write "dep", "start" or "end" into this same target state.
        val onClick = remember { { timePickerTargetState.value = "arr" } }
        TimeChip(arrTime, onClick = onClick)
    }
}
