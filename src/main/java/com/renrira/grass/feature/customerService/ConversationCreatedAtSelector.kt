/*
 * Function object that returns a conversation's createdAt string, usable as a
 * (CustomerServiceConversation) -> String selector.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.domain.customerService.CustomerServiceConversation

private object ConversationCreatedAtSelector : (CustomerServiceConversation) -> String {
	override fun invoke(conversation: CustomerServiceConversation): String {
		return conversation.createdAt
	}
}
