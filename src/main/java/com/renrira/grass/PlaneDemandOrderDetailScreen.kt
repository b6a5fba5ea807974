/*
 * Supplies the composable content for the plane demand order detail destination: it reads the
 * orderNo route argument and forwards it, with the repository and pay center launcher, to the
 * order detail page.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.order.PlaneDemandOrderDetailPage

/**
 * If orderNo is absent, it becomes an empty string; the pay center launcher is passed by name next
 * to it.
 */
internal fun PlaneDemandOrderDetailScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
    payCenter: PayCenterLauncher,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val orderNo = entry.arguments?.getString("orderNo") ?: ""
    PlaneDemandOrderDetailPage(nav, planeDemandRepo, orderNo = orderNo, payCenter = payCenter)
}
