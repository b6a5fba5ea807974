/*
 * Opens UpdatePhoneCodePage with the controller, SessionStore, AuthRepository and a phone string
 * taken from the back-stack entry's arguments.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.other.updatePhone.UpdatePhoneCodePage


class UpdatePhoneCodeDestination(private val nav: NavHostController,private val session: SessionStore,private val authRepo: AuthRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null when the arguments or the phone key are missing; in that case the page receives an
        // empty string instead.
        val phone = entry.arguments?.getString("phone")
        UpdatePhoneCodePage(nav, session, authRepo, phone ?: "")
    }
}
