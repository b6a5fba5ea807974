package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.AgreementPage


class AgreementReadDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        // Same page as AgreementDestination, differing only in passing true instead of false as
        // the second argument.
        AgreementPage(nav, true)
    }
}
