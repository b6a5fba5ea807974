/*
 * Renders the hot-cities section by passing the given list unchanged to CityGridSection under a
 * fixed title, without the trailing action that the history section adds.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.renrira.grass.domain.planeDemand.DemandLocation

internal class DomesticLocationHotCities(
    private val hotCities: List<DemandLocation>,
    private val selected: DemandLocation,
    private val onSelect: (DemandLocation) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CityGridSection(
            sectionTitle = "热门城市",
            cities = hotCities,
            selected = selected,
            onSelect = onSelect,
        )
    }
}
