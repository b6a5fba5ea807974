/*
 * Chooses the summon button's text from two flags, with a fixed default when neither flag is set.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SummonAgentButtonLabel(
	isLoadingTimeline: MutableState<Boolean>,
	isSummoningAgent: MutableState<Boolean>,
) {
	Text(
		when {
			// Checked first, so when both flags are true the loading text is shown.
			isLoadingTimeline.value -> "正在加载……"
			isSummoningAgent.value -> "正在召唤……"
			else -> "召唤人工"
		},
	)
}
