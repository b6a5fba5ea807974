/*
 * Supplies the composable content for the order pre-submission destination: it rebuilds a demand
 * and a quote from string route arguments and passes both to the pre-order page, together with the
 * plane demand and common repositories and the pay center launcher.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.order.PlaneDemandOrderPrePage

/**
 * When the demand or quote argument is missing, an empty string is substituted before fromRouteArg
 * runs, so each parser always receives a non-null string.
 */
internal fun PlaneDemandOrderPreScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
    commonRepo: CommonRepository,
    payCenter: PayCenterLauncher,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val demand = PlaneDemandInfo.fromRouteArg(entry.arguments?.getString("demand") ?: "")
    val quote = PlaneDemandQuote.fromRouteArg(entry.arguments?.getString("quote") ?: "")
    PlaneDemandOrderPrePage(nav, planeDemandRepo, commonRepo, demand = demand, quote = quote, payCenter = payCenter)
}
