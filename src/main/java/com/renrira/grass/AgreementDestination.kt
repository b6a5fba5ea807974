package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.AgreementPage


class AgreementDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // The false flag is the only difference from AgreementReadDestination, which shows the
        // same page with true.
        AgreementPage(nav, false)
    }
}
