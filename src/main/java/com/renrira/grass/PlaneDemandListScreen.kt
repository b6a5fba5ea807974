/*
 * Supplies the composable content for the plane demand list destination: it hands the navigation
 * controller, plane demand repository, session store and pay center launcher to the list page.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.list.PlaneDemandListPage

/**
 * The lambda ignores its back stack entry, so the content does not depend on any arguments this
 * route is opened with.
 */
internal fun PlaneDemandListScreen(
    nav: NavHostController,
    planeDemandRepo: PlaneDemandRepository,
    sessionStore: SessionStore,
    payCenter: PayCenterLauncher,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PlaneDemandListPage(nav, planeDemandRepo, sessionStore, payCenter)
}
