package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Callable that forwards to bringSpecifiedFlightIntoView on the shared focus-request state.
 * FlightNoFocusRef makes the identical call.
 */
internal class AirlineFocusRef(
    private val specifiedFlightFocusRequestState: MutableIntState,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "bringSpecifiedFlightIntoView",
    "PlaneDemandPublishPage\$bringSpecifiedFlightIntoView(Landroidx/compose/runtime/MutableIntState;)V",
    0,
), Function0<Unit> {
    override fun invoke() {
        specifiedFlightFocusRequestState.bringSpecifiedFlightIntoView()
    }
}
