/*
 * Registers TripHomePage as a navigation destination; the held controller is the only value the
 * page receives on each composition.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.trip.TripHomePage


class TripHomeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
       TripHomePage(nav)
    }
}
