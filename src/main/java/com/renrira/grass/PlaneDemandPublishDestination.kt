/*
 * Hosts PlaneDemandPublishPage in navigation, supplying the controller, PlaneDemandRepository,
 * SessionStore and LoginSheetLauncher captured at construction. These are constructor fields
 * rather than values built per composition, so every recomposition hands the page the same
 * instances.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.planeDemand.publish.PlaneDemandPublishPage


class PlaneDemandPublishDestination(private val nav: NavHostController, private val repo: PlaneDemandRepository, private val session: SessionStore,private val loginSheetLauncher: LoginSheetLauncher) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PlaneDemandPublishPage(nav, repo, session, loginSheetLauncher)
    }

}
