/*
 * Makes IcpRecordalPage reachable as a navigation destination by holding the controller and
 * passing it to the page when composed.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.IcpRecordalPage


class IcpRecordalDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        IcpRecordalPage(nav)
    }
}
