/*
 * Pairs a customer service conversation with its queue position and converts the pair to and from
 * JSON. fromJson gives up with null when no conversation object can be read, while a missing
 * queue_position becomes 0.
 */
package com.renrira.grass.domain.customerService

import com.renrira.grass.core.network.longOrNull
import org.json.JSONObject

data class CustomerServiceConversationSnapshot(
    val conversation: CustomerServiceConversation,
    val queuePosition: Long = 0
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("conversation", conversation.toJson())
            .put("queue_position", queuePosition)

    companion object {
        fun fromJson(json: JSONObject): CustomerServiceConversationSnapshot? {
            // The whole snapshot is null, not partial, when the conversation key is absent or is
            // not a JSON object.
            val conversation = json.optJSONObject("conversation")
                ?.let(CustomerServiceConversation::fromJson)
                ?: return null
            return CustomerServiceConversationSnapshot(
                conversation = conversation,
                queuePosition = json.longOrNull("queue_position") ?: 0
            )
        }
    }
}
