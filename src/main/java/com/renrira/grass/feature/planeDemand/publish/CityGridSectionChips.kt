package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.renrira.grass.domain.planeDemand.DemandLocation

/**
 * 城市网格的 FlowRow 内容：每个城市一个固定宽度为 [itemWidth] 的 chip。
 *
 * @param cities 当前分组要展示的城市
 * @param selected 当前选中的城市
 * @param onSelect 选中回调（向上层上报 DemandLocation）
 * @param itemWidth chip 固定宽度
 */
internal class CityGridSectionChips(
    private val cities: List<DemandLocation>,
    private val selected: DemandLocation?,
    private val onSelect: (DemandLocation) -> Unit,
    private val itemWidth: Dp,
) {
    /**
     * Emits chips straight into the caller's FlowRow, so wrapping and spacing come from that row.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // Every chip gets the same itemWidth so wrapped rows line up; an empty list emits nothing.
        for (city in cities) {
            CityChip(
                location = city,
                selected = selected,
                onSelect = onSelect,
                modifier = Modifier.width(itemWidth),
            )
        }
    }
}
