/*
 * Hosts only the trip/home destination in a bare NavHost, with no stub backend or activity, and
 * checks that its title and note render.
 */
package com.renrira.grass

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripHomeDestinationTest {
    @get:Rule
    val compose = createComposeRule()

    // Nothing in the app navigates to trip/home, so its route is opened as GrassApp registers it.
    @Test
    fun tripHomeRouteShowsItsPage() {
        compose.setContent {
            val nav = rememberNavController()
            // TripHomeDestination(nav) returns the destination's content lambda, which is called
            // here with the AnimatedContentScope receiver and the back-stack entry.
            NavHost(nav, "trip/home") { composable("trip/home") { TripHomeDestination(nav)(this, it) } }
        }
        compose.onNodeWithText("行程").assertExists()
        compose.onNodeWithText("机票需求订单会在详情页进入完整退改签流程").assertExists()
    }
}
