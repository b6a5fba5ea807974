/*
 * Composes TripListPage from four constructor dependencies. The controller, CommonRepository and
 * PlaneDemandRepository go positionally as the first three arguments. The PayCenterLauncher is
 * bound by the name payCenter, so it reaches that parameter without filling the defaulted one
 * before it.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.trip.TripListPage


class TripListDestination(private val nav: NavHostController,private val commonRepo: CommonRepository,private val repo: PlaneDemandRepository,private val payCenter: PayCenterLauncher) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // the fourth parameter keeps its default value
        TripListPage(nav, commonRepo, repo, payCenter = payCenter)
    }
}
