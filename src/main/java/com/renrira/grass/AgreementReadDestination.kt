package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.AgreementPage

import kotlin.jvm.functions.Function4

class AgreementReadDestination(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        // Same page as AgreementDestination, differing only in passing true instead of false as
        // the second argument.
        AgreementPage(nav, true)
    }
}
