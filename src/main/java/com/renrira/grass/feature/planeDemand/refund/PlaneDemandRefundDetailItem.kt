/*
 * Shows the refund passenger list inside a card as one item of a lazy list. The passengers, the
 * order-detail state and the state holding the set of selected strings go straight into
 * RefundPassengerList, so that list reads and writes the same state objects the caller holds.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger

/** 选择退票项 */
class PlaneDemandRefundDetailItem(
    private val passengers: List<PlaneDemandPassenger>,
    private val detail: MutableState<PlaneDemandOrderDetail?>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GrassCard {
            with(RefundPassengerList(passengers, detail, selected)) { invoke() }
        }
    }
}
