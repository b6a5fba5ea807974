/*
 * Supplies the composable content for the refund detail destination: it reads the refundNo route
 * argument and forwards it to the refund detail page with the navigation controller and
 * repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.refund.PlaneDemandRefundDetailPage

/**
 * This route is keyed by refundNo, not orderNo; a missing value becomes an empty string.
 */
internal fun PlaneDemandRefundDetailScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val refundNo = entry.arguments?.getString("refundNo") ?: ""
    PlaneDemandRefundDetailPage(nav, planeDemandRepo, refundNo = refundNo)
}
