/*
 * Zero-argument callback that passes the captured NavController and demand to openDemand when
 * invoked.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.navigation.NavController

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

internal class OpenDemandAction(
    private val demand: PlaneDemandInfo,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() = openDemand(nav, demand)
}
