package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.feature.customerService.CustomerServicePage

import kotlin.jvm.functions.Function4

/**
 * Customer service route body. It passes the repository and the ApiClient through unchanged, and
 * reads nothing from the back-stack entry or composer.
 */
class CustomerServiceDestination(private val nav: NavHostController,private val customerServiceRepo: CustomerServiceRepository,private val  api:ApiClient) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry, p3: Composer, p4: Int) {
        CustomerServicePage(nav, customerServiceRepo, api)
    }
}
