/*
 * Adapts AccountSafePage to the navigation graph's destination shape. It captures the controller,
 * SessionStore and AuthRepository at construction and forwards all three unchanged each time the
 * destination is composed.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.other.AccountSafePage


class AccountSafeDestination(private val nav: NavHostController,private val session: SessionStore,private val authRepo: AuthRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AccountSafePage(nav, session, authRepo)
    }
}
