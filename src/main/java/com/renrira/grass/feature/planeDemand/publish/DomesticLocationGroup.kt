/*
 * Renders one first-letter section of the domestic city list by looking up that letter's cities in
 * the sorted map and handing them to the shared CityGridSection grid.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.DemandLocation

import java.util.SortedMap

/**
 * 单个首字母分组：复用 [CityGridSection] 的网格布局。
 */
internal class DomesticLocationGroup(
    private val letter: String,
    private val grouped: SortedMap<String, List<DemandLocation>>,
    private val selected: DemandLocation,
    private val onSelect: (DemandLocation) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A letter with no entry in the map gives an empty list through orEmpty, so the section
        // still shows its title.
        CityGridSection(
            sectionTitle = letter,
            cities = grouped[letter].orEmpty(),
            selected = selected,
            onSelect = onSelect,
        )
    }
}
