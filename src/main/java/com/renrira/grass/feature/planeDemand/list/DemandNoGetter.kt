/*
 * Function object that returns a demand's demandNo string unchanged.
 */
package com.renrira.grass.feature.planeDemand.list

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

internal object DemandNoGetter : (PlaneDemandInfo) -> String {
    override fun invoke(p1: PlaneDemandInfo): String = p1.demandNo
}
