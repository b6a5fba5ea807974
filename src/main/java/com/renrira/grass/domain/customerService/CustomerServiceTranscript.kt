/*
 * Converts a customer service transcript to and from JSON with snake_case keys: a list of
 * conversations, a list of messages, the open conversation, a queue position and a has-more flag.
 * toJson writes every field, and fromJson reads the same keys back, putting defaults in place of
 * any that are missing.
 */
package com.renrira.grass.domain.customerService

import com.renrira.grass.core.network.longOrNull
import org.json.JSONArray
import org.json.JSONObject

data class CustomerServiceTranscript(
    val conversations: List<CustomerServiceConversation> = emptyList(),
    val messages: List<CustomerServiceMessage> = emptyList(),
    val current: CustomerServiceConversation? = null,
    val queuePosition: Long = 0,
    val hasMore: Boolean = false
) {
    fun toJson(): JSONObject {
        return JSONObject().put("conversations", JSONArray(conversations.map { it.toJson() }))
            .put("messages", JSONArray(messages.map { it.toJson() }))
            .put("current", current?.toJson() ?: JSONObject.NULL)
            .put("queue_position", queuePosition)
            .put("has_more", hasMore)
    }

    companion object {
        fun fromJson(json: JSONObject): CustomerServiceTranscript {
            val conversationArray = json.optJSONArray("conversations")
            // A missing array gives an empty list, and items that are not objects are skipped, so
            // [{...}, 5, {...}] yields two objects.
            val conversationObjects = buildList {
                for (index in 0 until (conversationArray?.length() ?: 0)) {
                    val item = conversationArray?.optJSONObject(index) ?: continue
                    add(item)
                }
            }
            val messageArray = json.optJSONArray("messages")
            val messageObjects = buildList {
                for (index in 0 until (messageArray?.length() ?: 0)) {
                    val item = messageArray?.optJSONObject(index) ?: continue
                    add(item)
                }
            }
            return CustomerServiceTranscript(
                conversations = conversationObjects.map(CustomerServiceConversation::fromJson),
                messages = messageObjects.map(CustomerServiceMessage::fromJson),
                current = json.optJSONObject("current")?.let(CustomerServiceConversation::fromJson),
                queuePosition = json.longOrNull("queue_position") ?: 0,
                hasMore = json.optBoolean("has_more", false)
            )
        }
    }
}
