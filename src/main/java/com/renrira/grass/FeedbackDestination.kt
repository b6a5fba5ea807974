/*
 * Exposes FeedbackPage as a composable navigation destination that keeps the controller and
 * CommonRepository from construction and hands both to the page on every composition.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.user.feedback.FeedbackPage


class FeedbackDestination(private val nav: NavHostController,private val commonRepo: CommonRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FeedbackPage(nav, commonRepo)
    }
}
