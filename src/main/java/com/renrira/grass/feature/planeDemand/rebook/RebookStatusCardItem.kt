/*
 * Returns a lazy-list item that hands the whole rebook detail, not just its status field, to the
 * status card.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail

internal fun rebookStatusCardItem(
    item: PlaneDemandRebookFullDetail,
): @Composable LazyItemScope.() -> Unit = {
    RebookStatusCard(item)
}
