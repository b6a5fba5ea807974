/*
 * Waits 120 ms, then jumps without animation to the last item the list's current layout reports.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.delay

internal suspend fun scrollToEnd(listState: LazyListState) {
	delay(120)
	val lastIndex = listState.layoutInfo.totalItemsCount - 1
	// With zero items, lastIndex is -1, so the function returns and scrollToItem is not called.
	if (lastIndex < 0) {
		return
	}
	listState.scrollToItem(lastIndex)
}
