/*
 * Shows one country's section: a header and a grid of its cities, cut to the first five until
 * expanded. The expanded flag is kept in the shared expandedCountries map under an
 * area-plus-country key. This lets the flag set by CityFlowLayout's expand chip be read back here.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.domain.planeDemand.DemandLocation

@Composable
internal fun CountryItem(
    expandedCountries: SnapshotStateMap<String, Boolean>,
    countryCode: String,
    values: List<DemandLocation>,
    areaState: MutableState<String>,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit
) {
    val key = areaState.value + "-" + countryCode
    // A missing key means collapsed.
    val expanded = expandedCountries[key] == true
    val shown = if (expanded) values else values.take(5)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header uses the country code when the first city's country is blank, and an empty
        // string when there are no cities.
        SectionHeader(values.firstOrNull()?.country?.ifBlank { countryCode } ?: "", compact = true)
        CityFlowLayout(
            shown = shown,
            expanded = expanded,
            values = values,
            countryCode = countryCode,
            selected = selected,
            onSelect = onSelect,
            expandedCountries = expandedCountries,
            areaState = areaState
        )
    }
}
