/*
 * Navigation callback that opens the quote route for one quote of the current demand.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlin.Unit

internal class OpenQuoteAction(
    private val nav: NavController,
    private val quote: PlaneDemandQuote,
    private val demand: MutableState<PlaneDemandInfo>,
) : () -> Unit {
    override fun invoke() {
        // demand.value is read at tap time, so the route carries the latest demand, not the one
        // present when this action was built.
        nav.navigate("planeDemand/quote/${demand.value.toRouteArg()}/${quote.toRouteArg()}")
    }
}
