/*
 * Lays out the demand card's rows according to specifiedState. When it is true, the card shows
 * four labelled rows for departure time, arrival time, flight number and airline, separated by
 * dividers. Otherwise it shows a single time-range row. All state is passed in and shared, so each
 * row content class only reads and writes the states it is handed. Every time control writes a
 * string key into timePickerTargetState, and both text inputs share
 * specifiedFlightFocusRequestState for their focus handling.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DemandCardRowsContent(
    private val specifiedState: MutableState<Boolean>,
    private val depTimeState: MutableState<String>,
    private val timePickerTargetState: MutableState<String>,
    private val arrTimeState: MutableState<String>,
    private val flightNoState: MutableState<String>,
    private val specifiedFlightFocusRequestState: MutableIntState,
    private val airlineState: MutableState<String>,
    private val timeStartState: MutableState<String>,
    private val timeEndState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        demandCard: ColumnScope,
    ) {
        // Flipping specifiedState leaves one branch and enters the other, so the other branch's
        // remembered click lambdas are discarded and rebuilt when it comes back.
        if (specifiedState.value) {
            DemandRow(
                label = "\u51fa\u53d1\u65f6\u95f4",
                content = { DepartureTimeChipContent(depTimeState, timePickerTargetState)(this) },
            )
            DemandDivider()
            DemandRow(
                label = "\u843d\u5730\u65f6\u95f4",
                content = { ArrivalTimeChipContent(arrTimeState, timePickerTargetState)(this) },
            )
            DemandDivider()
            DemandRow(
                label = "\u822A\u73ED\u53F7",
                content = { FlightNumberRowContent(flightNoState, specifiedFlightFocusRequestState)(this) },
            )
            DemandDivider()
            DemandRow(
                label = "\u822A\u53F8",
                content = { AirlineRowContent(airlineState, specifiedFlightFocusRequestState)(this) },
            )
        } else {
            val timeStart = timeStartState.value
            val timeEnd = timeEndState.value
            // The two remembered clicks write different keys, start and end, into the same target
            // state that the chip rows set to dep or arr.
            val onStartClick = remember { { timePickerTargetState.value = "start" } }
            val onEndClick = remember { { timePickerTargetState.value = "end" } }
            TimeRangeRow(
                startTime = timeStart,
                endTime = timeEnd,
                onStartClick = onStartClick,
                onEndClick = onEndClick,
            )
        }
    }
}
