/*
 * Shows LoginPhonePage with the controller, the AuthRepository and a boolean flag read from the
 * entry's arguments.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.login.LoginPhonePage


class LoginPhoneDestination(private val nav: NavHostController, private val authRepo: AuthRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null arguments bundle and an absent read key both give false.
        val agreementRead = entry.arguments?.getBoolean("read") ?: false
        LoginPhonePage(nav, authRepo, agreementRead)
    }
}
