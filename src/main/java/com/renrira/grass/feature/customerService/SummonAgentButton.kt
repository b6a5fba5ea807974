/*
 * A full-width button, at least 48 dp tall, that calls summonAgent for the given conversation with
 * the shared state holders. It is disabled while the timeline is loading or a summon is in
 * progress. Its label is chosen from those same two flags, so the text and the enabled state
 * always agree.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

import kotlinx.coroutines.CoroutineScope

@Composable
private fun SummonAgentButton(
	conversation: CustomerServiceConversation,
	scope: CoroutineScope,
	isLoadingTimeline: MutableState<Boolean>,
	isSummoningAgent: MutableState<Boolean>,
	repo: CustomerServiceRepository,
	conversations: MutableState<List<CustomerServiceConversation>>,
	snapshot: MutableState<CustomerServiceConversationSnapshot?>,
	messages: MutableState<List<CustomerServiceMessage>>,
	serverHasOlderMessages: MutableState<Boolean>,
	visibleMessageCount: MutableState<Int>,
) {
	// The click calls summonAgent directly with the same nine arguments that SummonAgentAction
	// forwards. isLoadingTimeline is not passed on: it only drives the enabled check and the
	// label.
	Button(
		onClick = {
			summonAgent(
				conversation,
				scope,
				isSummoningAgent,
				repo,
				conversations,
				snapshot,
				messages,
				serverHasOlderMessages,
				visibleMessageCount,
			)
		},
		enabled = !isLoadingTimeline.value && !isSummoningAgent.value,
		modifier = Modifier
			.fillMaxWidth()
			.heightIn(min = 48.dp),
		shape = GrassButtonDefaults.shape,
		colors = ButtonDefaults.buttonColors(containerColor = GrassColors.themeColor),
	) {
		// Passes the holders rather than their values, so the label reads the flags itself and
		// recomposes when they change.
		SummonAgentButtonLabel(isLoadingTimeline, isSummoningAgent)
	}
}
