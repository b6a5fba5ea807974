/*
 * Supplies the composable content for the plane demand detail destination: it reads the demandNo
 * route argument and passes it to the detail page with the navigation controller and repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.detail.PlaneDemandDetailPage

/**
 * If demandNo is absent, it becomes an empty string, so the page never gets null.
 */
internal fun PlaneDemandDetailScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val demandNo = entry.arguments?.getString("demandNo") ?: ""
    PlaneDemandDetailPage(nav, planeDemandRepo, demandNo = demandNo)
}
