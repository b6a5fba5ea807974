/*
 * Puts the refund reason card inside a card as one item of a lazy list. It passes the same reasons
 * and state through, so a choice made there updates the caller's MutableIntState.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.renrira.grass.core.design.GrassCard

/** 退票原因 */
class PlaneDemandRefundReasonItem(
    private val reasons: List<Pair<Int, String>>,
    private val reason: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        GrassCard { with(PlaneDemandRefundReasonCard(reasons, reason)) { Content() } }
    }
}
