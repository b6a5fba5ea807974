/*
 * Binds one PlaneDemandRefund to RefundProcessCard so that it can be invoked as an item inside a
 * lazy list.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

class RefundProcessCardItem(
    private val item: PlaneDemandRefund,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RefundProcessCard(item)
    }
}
