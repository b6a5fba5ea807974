/*
 * Shows a grid section of only the cities flagged hot, keeping the first city for each code.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.Composable
import com.renrira.grass.domain.planeDemand.DemandLocation

@Composable
private fun HotCityGridItem(
    cities: List<DemandLocation>,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit
) {
    CityGridSection(
        sectionTitle = "热门城市",
        cities = cities.filter { it.hot }.distinctBy { it.code },
        selected = selected,
        onSelect = onSelect
    )
}
