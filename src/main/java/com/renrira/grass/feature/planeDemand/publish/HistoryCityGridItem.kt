/*
 * Shows the search-history cities as a grid section. Repeats by code are dropped so that the first
 * entry wins, and the clear-history callback is passed in as the section's trailing action.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.DemandLocation

@Composable
private fun HistoryCityGridItem(
    history: List<DemandLocation>,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit,
    onClearHistory: () -> Unit
) {
    CityGridSection(
        sectionTitle = "历史搜索",
        cities = history.distinctBy { it.code },
        selected = selected,
        onSelect = onSelect,
        trailingAction = onClearHistory
    )
}
