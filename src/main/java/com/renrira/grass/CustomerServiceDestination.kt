/*
 * Binds CustomerServicePage to a navigation route. The controller, CustomerServiceRepository and
 * ApiClient are fixed when the class is built, and each composition of invoke passes them to the
 * page in that order.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.feature.customerService.CustomerServicePage


class CustomerServiceDestination(private val nav: NavHostController,private val customerServiceRepo: CustomerServiceRepository,private val  api:ApiClient) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CustomerServicePage(nav, customerServiceRepo, api)
    }
}
