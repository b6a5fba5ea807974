/*
 * Returns a lazy-list item that parses the apply's raw passenger list and renders the result in
 * the passenger card; the parse runs on each composition of the item.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail

internal fun rebookPassengerItem(
    item: PlaneDemandRebookFullDetail,
): @Composable LazyItemScope.() -> Unit = {
    RebookPassengerCard(parseRebookPassengers(item.apply.passengerList))
}
