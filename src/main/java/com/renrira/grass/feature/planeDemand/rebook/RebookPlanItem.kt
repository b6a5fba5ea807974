package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookPlan

/** 改签方案卡 (已选方案). */
internal fun rebookPlanItem(
    selectedPlan: PlaneDemandRebookPlan,
): @Composable LazyItemScope.() -> Unit = {
    RebookPlanCard(selectedPlan)
}
