/*
 * Wraps sendMessage and its eight inputs in a no-argument function object. The send can then be
 * passed as a () -> Unit callback without writing a lambda that captures all of them.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.runtime.MutableState

import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the MutableState holders themselves, not their values, so each invoke works on whatever
 * they contain at call time.
 */
internal class SendMessageAction(
	private val scope: CoroutineScope,
	private val input: MutableState<String>,
	private val snapshot: MutableState<CustomerServiceConversationSnapshot?>,
	private val repo: CustomerServiceRepository,
	private val messages: MutableState<List<CustomerServiceMessage>>,
	private val visibleMessageCount: MutableState<Int>,
	private val conversations: MutableState<List<CustomerServiceConversation>>,
	private val serverHasOlderMessages: MutableState<Boolean>,
) : () -> Unit {
	/**
	 * Arguments are positional, so their order here must follow sendMessage's parameter order.
	 */
	override fun invoke() {
		sendMessage(
			scope,
			input,
			snapshot,
			repo,
			messages,
			visibleMessageCount,
			conversations,
			serverHasOlderMessages,
		)
	}
}
