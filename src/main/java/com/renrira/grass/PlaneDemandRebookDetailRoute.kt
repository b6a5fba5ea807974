/*
 * Opens the rebook detail page for the rebook number carried in the route, giving it the entry's
 * saved state handle and a pay-center launcher alongside the nav controller and repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.rebook.PlaneDemandRebookDetailPage

internal class PlaneDemandRebookDetailRoute(
    private val nav: NavHostController,
    private val repo: PlaneDemandRepository,
    private val payCenter: PayCenterLauncher,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing rebookNo argument becomes an empty string rather than null, so the page always
        // gets a non-null number.
        val rebookNo = entry.arguments?.getString("rebookNo").orEmpty()
        PlaneDemandRebookDetailPage(
            nav = nav,
            repo = repo,
            rebookNo = rebookNo,
            handle = entry.savedStateHandle,
            payCenter = payCenter,
        )
    }
}
