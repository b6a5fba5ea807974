/*
 * Supplies the composable content for the rebook application destination: it reads the orderNo
 * route argument and forwards it to the rebook apply page with the navigation controller and
 * repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.rebook.PlaneDemandRebookApplyPage

/**
 * If orderNo is absent, it becomes an empty string, so the page never gets null.
 */
internal fun PlaneDemandRebookApplyScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val orderNo = entry.arguments?.getString("orderNo") ?: ""
    PlaneDemandRebookApplyPage(nav, planeDemandRepo, orderNo = orderNo)
}
