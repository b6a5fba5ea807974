package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.AboutPage

import kotlin.jvm.functions.Function4

/**
 * About route body; only the controller is needed, and no navigation arguments are read.
 */
class AboutDestination(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        AboutPage(nav)
    }
}
