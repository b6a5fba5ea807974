package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.user.feedback.FeedbackPage

import kotlin.jvm.functions.Function4

/**
 * Feedback route body; it reads no navigation arguments and hands the controller and common
 * repository straight to FeedbackPage.
 */
class FeedbackDestination(private val nav: NavHostController,private val commonRepo: CommonRepository) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        FeedbackPage(nav, commonRepo)
    }
}
