/*
 * Shows MainTabPage by forwarding all seven dependencies held at construction, unchanged and in
 * declaration order. Nothing is read from the back-stack entry, so this destination's content
 * depends only on the objects the route was built with.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.main.MainTabPage
import com.renrira.grass.feature.pay.PayCenterLauncher

// Main tab
internal class MainTabRoute(
    private val nav: NavHostController,
    private val session: SessionStore,
    private val repo: PlaneDemandRepository,
    private val api: ApiClient,
    private val commonRepo: CommonRepository,
    private val payCenter: PayCenterLauncher,
    private val loginSheetLauncher: LoginSheetLauncher,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) = MainTabPage(nav, session, repo, api, commonRepo, payCenter, loginSheetLauncher)
}
