/*
 * Composable entry point that passes its navigation controller, repository, demand and quote
 * unchanged to PlaneDemandQuoteDetailContent, adding no state or logic of its own.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

@Composable
fun PlaneDemandQuoteDetailPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    demand: PlaneDemandInfo,
    quote: PlaneDemandQuote,
) {
    PlaneDemandQuoteDetailContent(
        nav = nav,
        repo = repo,
        demand = demand,
        quote = quote,
    )
}
