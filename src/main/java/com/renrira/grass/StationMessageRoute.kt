/*
 * Exposes the station-message page as a navigation destination and reads nothing from the
 * back-stack entry.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.other.StationMessagePage

/**
 * 站内消息页路由。
 */
internal class StationMessageRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Only the constructor-held controller and repository reach the page, so the same
        // instances serve every visit through this route object.
        StationMessagePage(nav = nav, repo = commonRepo)
    }
}
