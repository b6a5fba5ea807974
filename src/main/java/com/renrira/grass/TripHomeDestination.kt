package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.trip.TripHomePage

import kotlin.jvm.functions.Function4

/**
 * Route body for the trip home screen; the scope, back-stack entry, composer and int argument are
 * all ignored.
 */
class TripHomeDestination(private val nav: NavHostController): Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
       TripHomePage(nav)
    }
}
