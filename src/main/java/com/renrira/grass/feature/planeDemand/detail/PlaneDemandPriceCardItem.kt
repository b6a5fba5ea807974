/*
 * Detail-screen item that forwards demand and quote, in that order, to PlaneDemandQuotePriceCard.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

@Composable
internal fun PlaneDemandPriceCardItem(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo
) {
    PlaneDemandQuotePriceCard(demand, quote)
}
