/*
 * Exposes the common-information page as a navigation destination, built from a nav controller and
 * repository fixed at construction.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.commonInformation.CommonInformationPage

internal class CommonInformationRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The saved state handle is taken from this back-stack entry, so state stored in it is
        // scoped to this destination.
        CommonInformationPage(
            nav = nav,
            commonRepo = commonRepo,
            handle = entry.savedStateHandle,
        )
    }
}
