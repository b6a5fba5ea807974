/*
 * Supplies the composable content for the quote detail destination: it rebuilds a demand and a
 * quote from string route arguments and passes them positionally, with the navigation controller
 * and repository, to the quote detail page.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.detail.PlaneDemandQuoteDetailPage

/**
 * If the demand or quote argument is missing, an empty string goes to fromRouteArg, the same as on
 * the order pre-submission route, but no pay center launcher is passed here.
 */
internal fun PlaneDemandQuoteDetailScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val demand = PlaneDemandInfo.fromRouteArg(entry.arguments?.getString("demand") ?: "")
    val quote = PlaneDemandQuote.fromRouteArg(entry.arguments?.getString("quote") ?: "")
    PlaneDemandQuoteDetailPage(nav, planeDemandRepo, demand, quote)
}
