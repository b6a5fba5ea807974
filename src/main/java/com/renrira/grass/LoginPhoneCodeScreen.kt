/*
 * Supplies the composable content for the phone code login destination: it reads the phone route
 * argument and passes it to the login page along with the navigation controller, session store and
 * auth repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.login.LoginPhoneCodePage

/**
 * If the arguments bundle or the phone key is missing, the page gets an empty string, so phone is
 * never null.
 */
internal fun LoginPhoneCodeScreen(
    nav: NavHostController,
    sessionStore: SessionStore,
    authRepo: AuthRepository,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val phone = entry.arguments?.getString("phone") ?: ""
    LoginPhoneCodePage(nav, sessionStore, authRepo, phone = phone)
}
