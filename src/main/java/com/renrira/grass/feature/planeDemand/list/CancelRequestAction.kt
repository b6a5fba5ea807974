/*
 * Click handler for a cancel request. A demand with a blank demandNo only triggers a warning
 * toast; any other demand becomes the cancelTarget, which CancelDemandTask later clears.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

internal class CancelRequestAction(
    private val demand: PlaneDemandInfo,
    private val cancelTarget: MutableState<PlaneDemandInfo?>,
) : () -> Unit {
    override fun invoke() {
        if (demand.demandNo.isBlank()) {
            ToastTopUtil.pop("需求单号缺失", warning = true)
        } else {
            cancelTarget.value = demand
        }
    }
}
