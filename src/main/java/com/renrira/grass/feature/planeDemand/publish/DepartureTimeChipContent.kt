/*
 * Shows the departure time as a chip that, when clicked, sets the shared time picker target to the
 * departure key.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DepartureTimeChipContent(
    private val depTimeState: MutableState<String>,
    private val timePickerTargetState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        demandRow: RowScope,
    ) {
        val depTime = depTimeState.value
        // This is remembered once, so TimeChip gets the same click callback on every recomposition
        // while this branch stays composed.
        val onClick = remember { { timePickerTargetState.value = "dep" } }
        TimeChip(depTime, onClick = onClick)
    }
}
