/*
 * Renders the route, date and passenger rows of the demand card from caller-owned state holders,
 * and turns each tap into a write on those holders instead of opening anything itself. The
 * location rows set a target tag of "dep" or "arr", and the date and passenger rows set their show
 * flags to true; nothing here resets them. The swap control exchanges departure and arrival in
 * place.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.domain.planeDemand.DemandLocation

/**
 * This class only reads the holders and writes to them on taps, so any other composable sharing
 * the same holders sees each change.
 */
internal class DemandCardContent(
    private val depLocationState: MutableState<DemandLocation>,
    private val arrLocationState: MutableState<DemandLocation>,
    private val locationTargetState: MutableState<String>,
    private val departDateState: MutableState<String>,
    private val showDatePickerState: MutableState<Boolean>,
    private val adultState: MutableIntState,
    private val childState: MutableIntState,
    private val infantState: MutableIntState,
    private val showPassengerPickerState: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The swap keeps the old departure in a local first, because writing arrival into
        // departure would otherwise lose it.
        LocationStack(
            departure = depLocationState.value,
            arrival = arrLocationState.value,
            onDepartureClick = {
                locationTargetState.value = "dep"
            },
            onArrivalClick = {
                locationTargetState.value = "arr"
            },
            onSwapClick = {
                val oldDep = depLocationState.value
                depLocationState.value = arrLocationState.value
                arrLocationState.value = oldDep
            },
        )
        DemandDivider()
        SelectionRow(
            icon = Icons.Rounded.CalendarMonth,
            label = "出发日期",
            primaryValue = displayDate(departDateState.value),
            secondaryValue = weekdayText(departDateState.value),
            onClick = {
                showDatePickerState.value = true
            },
        )
        DemandDivider()
        // Counts are read here in adult, child, infant order, which differs from the constructor's
        // order.
        SelectionRow(
            icon = Icons.Rounded.PersonOutline,
            label = "乘机人数",
            primaryValue = passengerText(
                adultState.intValue,
                childState.intValue,
                infantState.intValue,
            ),
            onClick = {
                showPassengerPickerState.value = true
            },
        )
    }
}
