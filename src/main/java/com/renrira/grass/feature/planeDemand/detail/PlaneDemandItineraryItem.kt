/*
 * Detail-screen item that takes quote first and forwards both values to PlaneDemandItineraryCard
 * in demand, quote order.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.components.PlaneDemandItineraryCard

@Composable
internal fun PlaneDemandItineraryItem(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo
) {
    PlaneDemandItineraryCard(demand, quote)
}
