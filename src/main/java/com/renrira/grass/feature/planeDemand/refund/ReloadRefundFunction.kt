/*
 * Packages reloadRefund with a fixed repository, refund number and target state, so callers can
 * start the reload as one suspend call without arguments.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

class ReloadRefundFunction(
    private val repo: PlaneDemandRepository,
    private val refundNo: String,
    private val refund: MutableState<PlaneDemandRefund?>,
) {
    suspend operator fun invoke() {
        reloadRefund(repo, refundNo, refund)
    }
}
