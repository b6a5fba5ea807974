package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda

/**
 * Body of the demand card. When a flight is specified, it shows departure time, arrival time,
 * flight number and airline rows split by dividers. Otherwise it shows a single start-to-end time
 * range row.
 */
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
            // The two branches open groups with different keys. Flipping specifiedState therefore
            // discards the other branch's slots, including its remembered click lambdas, and
            // rebuilds them when the branch comes back.
            if (specifiedState.value) {
                composer.startReplaceGroup(1154303295)
                // Each row's content lambda is held under its own fixed key. The row gets the same
                // lambda object across recompositions, while state reads inside it still trigger
                // updates.
                DemandRow(
                    label = "\u51fa\u53d1\u65f6\u95f4",
                    content =
                        rememberComposableLambda(
                            1071732316,
                            true,
                            DepartureTimeChipContent(
                                depTimeState,
                                timePickerTargetState,
                            ),
                            composer,
                            54,
                        ),
                    composer = composer,
                    changed = 54,
                )
                DemandDivider(null, composer, 0, 1)
                DemandRow(
                    label = "\u843d\u5730\u65f6\u95f4",
                    content =
                        rememberComposableLambda(
                            -408616493,
                            true,
                            ArrivalTimeChipContent(arrTimeState, timePickerTargetState),
                            composer,
                            54,
                        ),
                    composer = composer,
                    changed = 54,
                )
                DemandDivider(null, composer, 0, 1)
                DemandRow(
                    label = "\u822A\u73ED\u53F7",
                    content =
                        rememberComposableLambda(
                            119623956,
                            true,
                            FlightNumberRowContent(flightNoState, specifiedFlightFocusRequestState),
                            composer,
                            54,
                        ),
                    composer = composer,
                    changed = 54,
                )
                DemandDivider(null, composer, 0, 1)
                DemandRow(
                    label = "\u822A\u53F8",
                    content =
                        rememberComposableLambda(
                            647864405,
                            true,
                            AirlineRowContent(airlineState, specifiedFlightFocusRequestState),
                            composer,
                            54,
                        ),
                    composer = composer,
                    changed = 54,
                )
                // Closes the specified-flight group. It must pair with the start above before
                // control leaves the branch.
                composer.endReplaceGroup()
            } else {
                // The nested remember groups below have to close before this branch group ends.
                composer.startReplaceGroup(1155283236)
                val timeStart = timeStartState.value
                val timeEnd = timeEndState.value
                composer.startReplaceGroup(1007103285)
                var rememberedStartClick = composer.rememberedValue()
                if (rememberedStartClick == Composer.Empty) {
                    // "start" and "end" tell the picker which end of the range to edit. They stay
                    // distinct from "dep" and "arr".
                    rememberedStartClick = { timePickerTargetState.value = "start" }
                    composer.updateRememberedValue(rememberedStartClick)
                }
                @Suppress("UNCHECKED_CAST")
                val onStartClick = rememberedStartClick as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(1007105491)
                var rememberedEndClick = composer.rememberedValue()
                if (rememberedEndClick == Composer.Empty) {
                    rememberedEndClick = { timePickerTargetState.value = "end" }
                    composer.updateRememberedValue(rememberedEndClick)
                }
                @Suppress("UNCHECKED_CAST")
                val onEndClick = rememberedEndClick as () -> Unit
                composer.endReplaceGroup()
                TimeRangeRow(
                    startTime = timeStart,
                    endTime = timeEnd,
                    onStartClick = onStartClick,
                    onEndClick = onEndClick,
                    composer = composer,
                    composeStateChanged = 0xD80,
                )
                // Closes the range branch group, so both branches leave the composer at the same
                // depth.
                composer.endReplaceGroup()
            }
        }
    }
}
