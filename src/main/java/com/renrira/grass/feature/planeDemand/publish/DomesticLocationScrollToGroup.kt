/*
 * Animates the lazy list to item groupStart + index and suspends until the scroll ends, so it must
 * be called from a coroutine.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

private class DomesticLocationScrollToGroup(
    private val listState: LazyListState,
    private val groupStart: Int,
    private val index: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(groupStart + index)
    }
}
