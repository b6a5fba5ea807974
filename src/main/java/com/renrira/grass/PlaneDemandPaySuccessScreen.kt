/*
 * Supplies the composable content for the payment success destination: it reads the orderNo route
 * argument and gives the page this back stack entry's saved state handle.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.order.PlaneDemandPaySuccessPage

/**
 * Passing entry.savedStateHandle lets the page share state tied to this back stack entry; a
 * missing orderNo becomes an empty string.
 */
internal fun PlaneDemandPaySuccessScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val orderNo = entry.arguments?.getString("orderNo") ?: ""
    PlaneDemandPaySuccessPage(nav, planeDemandRepo, orderNo = orderNo, entryHandle = entry.savedStateHandle)
}
