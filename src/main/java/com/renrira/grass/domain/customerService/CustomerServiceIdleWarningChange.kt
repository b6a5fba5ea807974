/*
 * Parses a JSON payload pairing a conversation with an optional message; the result is null only
 * when no conversation object is present, whereas an absent or non-object message just leaves
 * message null.
 */
package com.renrira.grass.domain.customerService

import org.json.JSONObject

data class CustomerServiceIdleWarningChange(
    val conversation: CustomerServiceConversation,
    val message: CustomerServiceMessage? = null
) {
    companion object {
        fun fromJson(json: JSONObject): CustomerServiceIdleWarningChange? {
            val conversation = json.optJSONObject("conversation")
                ?.let(CustomerServiceConversation::fromJson)
                ?: return null
            return CustomerServiceIdleWarningChange(
                conversation = conversation,
                message = json.optJSONObject("message")?.let(CustomerServiceMessage::fromJson)
            )
        }
    }
}
