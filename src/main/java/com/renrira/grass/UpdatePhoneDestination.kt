package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.other.updatePhone.UpdatePhonePage

import kotlin.jvm.functions.Function4

/**
 * Update phone route body; no navigation arguments are read, so UpdatePhonePage gets only the
 * controller and auth repository.
 */
class UpdatePhoneDestination(private val nav: NavHostController,private val authRepo: AuthRepository) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        UpdatePhonePage(nav, authRepo)
    }
}
