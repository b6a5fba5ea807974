/*
 * Wraps summonAgent for one conversation in a no-argument function object. The conversation is
 * fixed when the object is built. The other inputs are MutableState holders, so each invoke sees
 * their current contents.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.runtime.MutableState

import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

import kotlinx.coroutines.CoroutineScope

/**
 * The conversation is a plain value captured at construction. A different conversation needs a new
 * instance.
 */
internal class SummonAgentAction(
	private val conversation: CustomerServiceConversation,
	private val scope: CoroutineScope,
	private val isSummoningAgent: MutableState<Boolean>,
	private val repo: CustomerServiceRepository,
	private val conversations: MutableState<List<CustomerServiceConversation>>,
	private val snapshot: MutableState<CustomerServiceConversationSnapshot?>,
	private val messages: MutableState<List<CustomerServiceMessage>>,
	private val serverHasOlderMessages: MutableState<Boolean>,
	private val visibleMessageCount: MutableState<Int>,
) : () -> Unit {
	/**
	 * Arguments are positional and must follow summonAgent's parameter order, which differs from
	 * this constructor's.
	 */
	override fun invoke() {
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
	}
}
