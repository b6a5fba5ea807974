/*
 * Opens PassengerEditPage by reading the entry's "passenger" string argument, decoding it with
 * PassengerInfo.fromRouteArg, and passing the result on with the navigation controller and
 * repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.feature.commonInformation.passenger.PassengerEditPage

internal class PassengerEditRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val passengerArg = entry.arguments?.getString("passenger")
        // When the bundle or the key is missing, an empty string is passed, so fromRouteArg is
        // never called with null.
        PassengerEditPage(nav, commonRepo, PassengerInfo.fromRouteArg(passengerArg ?: ""))
    }
}
