/*
 * Supplies the composable content for the settings destination: it hands the navigation
 * controller, session store, app update controller and login sheet launcher to the settings page.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.user.AppUpdateController
import com.renrira.grass.feature.user.SettingsPage

/**
 * The lambda ignores its back stack entry, so the settings content does not depend on any
 * arguments this route is opened with.
 */
internal fun SettingsScreen(
    nav: NavHostController,
    sessionStore: SessionStore,
    appUpdateController: AppUpdateController,
    loginSheetLauncher: LoginSheetLauncher,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SettingsPage(nav, sessionStore, appUpdateController, loginSheetLauncher)
}
