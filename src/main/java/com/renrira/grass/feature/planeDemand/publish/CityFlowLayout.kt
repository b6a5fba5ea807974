/*
 * Lays out a country's city chips in a wrapping grid whose column count depends on the width it
 * gets. BoxWithConstraints measures that width, and an equal chip width is derived from it. A
 * FlowRow then holds the chips, plus an optional expand chip, with at most that many per row.
 * Tapping the expand chip writes true into expandedCountries, and CountryItem reads that value to
 * show every city.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.domain.planeDemand.DemandLocation

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CityFlowLayout(
    shown: List<DemandLocation>,
    expanded: Boolean,
    values: List<DemandLocation>,
    countryCode: String,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit,
    expandedCountries: SnapshotStateMap<String, Boolean>,
    areaState: MutableState<String>
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 7.dp
        val columns = locationGridColumnCount(maxWidth, gap)
        // Taking away the gaps between columns and one more dp keeps a full row just under the
        // width: at 360 dp with 4 columns, (360 - 21 - 1) / 4 = 84.5 dp, and 4 × 84.5 + 21 = 359
        // dp.
        val itemWidth = (maxWidth - gap * (columns - 1) - 1.dp) / columns
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
            maxItemsInEachRow = columns
        ) {
            shown.forEach { location ->
                CityChip(location = location, selected = selected, onSelect = onSelect, modifier = Modifier.width(itemWidth))
            }
            // The expand chip counts toward maxItemsInEachRow, so it may start a new row.
            if (!expanded && values.size > 5) {
                MoreChip(
                    modifier = Modifier.width(itemWidth),
                    onClick = { expandedCountries[areaState.value + "-" + countryCode] = true }
                )
            }
        }
    }
}
