/*
 * Function object that returns a conversation's id, usable as a (CustomerServiceConversation) ->
 * Long selector.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.domain.customerService.CustomerServiceConversation

private object ConversationIdSelector : (CustomerServiceConversation) -> Long {
	override fun invoke(conversation: CustomerServiceConversation): Long {
		return conversation.id
	}
}
