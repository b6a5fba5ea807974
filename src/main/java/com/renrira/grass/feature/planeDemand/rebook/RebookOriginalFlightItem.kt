package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail

/** 原需求单航段详情. */
internal fun rebookOriginalFlightItem(
    item: PlaneDemandRebookFullDetail,
): @Composable LazyItemScope.() -> Unit = {
    RebookOriginalFlightCard(item.demand, item.quote)
}
