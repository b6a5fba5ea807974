/*
 * Maps each false emission to a selection: the visible item nearest the viewport midpoint picks
 * values at its index, and nothing is sent if no item is visible or that index lies past values.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Once scrolling stops, selects the value whose item lies nearest the viewport centre.
internal class CenteredItemCollector(
    private val listState: LazyListState,
    private val onSelected: (Int) -> Unit,
    private val values: List<Int>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            val center = (listState.layoutInfo.viewportStartOffset + listState.layoutInfo.viewportEndOffset) / 2
            listState.layoutInfo.visibleItemsInfo.minByOrNull {
                // Item midpoint example: offset 120, size 44 gives 142; against centre 150 the
                // distance is 8.
                abs(it.offset + it.size / 2 - center)
            }?.let { values.getOrNull(it.index)?.let(onSelected) }
        }
    }
}
