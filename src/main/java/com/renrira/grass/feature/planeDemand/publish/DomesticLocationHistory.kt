/*
 * Shows the history section in the same grid as hot cities, with repeated entries collapsed and a
 * trailing action wired to clear the history.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.DemandLocation

/**
 * 历史搜索：按 code 去重后与热门城市共用网格。
 */
internal class DomesticLocationHistory(
    private val history: List<DemandLocation>,
    private val selected: DemandLocation,
    private val onSelect: (DemandLocation) -> Unit,
    private val onClearHistory: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // distinctBy keeps the first location for each code in list order, so [A, B, A2] with A
        // and A2 sharing a code shows [A, B].
        val dedupedHistory = history.distinctBy { it.code }
        CityGridSection(
            sectionTitle = "历史搜索",
            cities = dedupedHistory,
            selected = selected,
            onSelect = onSelect,
            trailingAction = onClearHistory,
        )
    }
}
