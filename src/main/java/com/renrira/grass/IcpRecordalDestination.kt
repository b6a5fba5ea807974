package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.IcpRecordalPage

import kotlin.jvm.functions.Function4

/**
 * Route body for the ICP recordal page; it needs only the controller and reads no navigation
 * arguments.
 */
class IcpRecordalDestination(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        IcpRecordalPage(nav)
    }
}
