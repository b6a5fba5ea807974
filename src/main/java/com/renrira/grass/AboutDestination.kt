/*
 * Wraps AboutPage as a navigation destination: the class holds the NavHostController and renders
 * AboutPage with it whenever invoke is composed.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.AboutPage


class AboutDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AboutPage(nav)
    }
}
