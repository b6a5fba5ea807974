/*
 * Shows the help-center list page for this destination, passing it the nav controller, repository
 * and API client held by the route.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.planeDemand.merchant.PlaneDemandHelpListPage

/**
 * 帮助中心列表页路由。
 */
internal class PlaneDemandHelpListRoute(
    private val nav: NavHostController,
    private val repo: PlaneDemandRepository,
    private val api: ApiClient,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The arguments are passed by position, so reordering the page's parameters means updating
        // this call.
        PlaneDemandHelpListPage(nav, repo, api)
    }
}
