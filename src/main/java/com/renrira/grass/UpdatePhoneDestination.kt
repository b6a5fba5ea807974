/*
 * Provides UpdatePhonePage as a navigation destination, forwarding the controller and
 * AuthRepository given at construction; it reads nothing from the back-stack entry.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.other.updatePhone.UpdatePhonePage


class UpdatePhoneDestination(private val nav: NavHostController,private val authRepo: AuthRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        UpdatePhonePage(nav, authRepo)
    }
}
