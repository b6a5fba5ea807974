/*
 * Draws a country's city chips, each at the given width, and then an expand chip when the country
 * is collapsed. It places the children straight into the caller's layout scope with no container
 * of its own.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.renrira.grass.domain.planeDemand.DemandLocation

@Composable
private fun CityFlowContent(
    shown: List<DemandLocation>,
    expanded: Boolean,
    values: List<DemandLocation>,
    itemWidth: Dp,
    countryCode: String,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit,
    expandedCountries: SnapshotStateMap<String, Boolean>,
    areaState: MutableState<String>
) {
    shown.forEach { location ->
        CityChip(location = location, selected = selected, onSelect = onSelect, modifier = Modifier.width(itemWidth))
    }
    // A collapsed country with more than five cities gets a chip that expands it
    if (!expanded && values.size > 5) {
        // The key is the current area value, a hyphen and the country code, so area "A" and
        // country "CN" set "A-CN".
        MoreChip(modifier = Modifier.width(itemWidth), onClick = { expandedCountries[areaState.value + "-" + countryCode] = true })
    }
}
