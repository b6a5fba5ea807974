package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.planeDemand.publish.PlaneDemandPublishPage

import kotlin.jvm.functions.Function4

/**
 * Publish route body. It forwards the repository, session store and login sheet launcher
 * unchanged, and reads nothing from the back-stack entry.
 */
class PlaneDemandPublishDestination(private val nav: NavHostController, private val repo: PlaneDemandRepository, private val session: SessionStore,private val loginSheetLauncher: LoginSheetLauncher) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        PlaneDemandPublishPage(nav, repo, session, loginSheetLauncher)
    }

}
