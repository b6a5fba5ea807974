/*
 * Rebuilds a help-center entry from the single string route argument and opens its detail page
 * with the route's nav controller, repository and API client.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.feature.planeDemand.merchant.PlaneDemandHelpDetailPage

/**
 * 帮助中心详情页路由。
 */
internal class PlaneDemandHelpDetailRoute(
    private val nav: NavHostController,
    private val repo: PlaneDemandRepository,
    private val api: ApiClient,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // help 参数缺失时按空串交给 fromRouteArg 解析。
        val raw = entry.arguments?.getString("help").orEmpty()
        // Parsing happens during composition, so fromRouteArg runs again with the same raw string
        // each time this route recomposes.
        PlaneDemandHelpDetailPage(
            nav = nav,
            repo = repo,
            help = PlaneDemandHelp.fromRouteArg(raw),
            api = api,
        )
    }
}
