/*
 * Supplies the composable content for the refund application destination: it reads the orderNo
 * route argument and forwards it to the refund apply page with the navigation controller and
 * repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.refund.PlaneDemandRefundApplyPage

/**
 * If orderNo is absent, it becomes an empty string, so the page never gets null.
 */
internal fun PlaneDemandRefundApplyScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val orderNo = entry.arguments?.getString("orderNo") ?: ""
    PlaneDemandRefundApplyPage(nav, planeDemandRepo, orderNo = orderNo)
}
