/*
 * Models one chat message whose numeric fields default to 0 and whose text fields default to
 * empty, and round-trips it through JSON with snake_case keys. fromJson fills defaults for any
 * missing key instead of failing, and toJson writes every field under the key fromJson reads.
 * stableKey derives an identity string for a message from whichever id it has.
 */
package com.renrira.grass.domain.customerService

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class CustomerServiceMessage(
    val id: Long = 0,
    val conversationId: Long = 0,
    val seq: Long = 0,
    val clientMessageId: String = "",
    val senderType: Int = SENDER_AGENT,
    val senderId: Long = 0,
    val contentType: Int = 1,
    val text: String = "",
    val image: String = "",
    val replyMessageId: Long = 0,
    val replyText: String = "",
    val eventType: String = "",
    val extraJson: String = "",
    val createdAt: String = "",
    val deliveryState: String = DELIVERY_SENT
) {
    /**
     * Prefers clientMessageId, then a nonzero server id; for example, a blank clientMessageId and
     * id 42 give "server-42". With neither, the key mixes the caller's index with hashes of
     * createdAt and text, so it changes whenever that index changes.
     */
    fun stableKey(index: Int) =
        when {
            clientMessageId.isNotBlank() -> "client-$clientMessageId"
            id != 0L -> "server-$id"
            else -> "message-$index-${createdAt.hashCode()}-${text.hashCode()}"
        }

    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("conversation_id", conversationId)
            .put("seq", seq)
            .put("client_message_id", clientMessageId)
            .put("sender_type", senderType)
            .put("sender_id", senderId)
            .put("content_type", contentType)
            .put("text", text)
            .put("image", image)
            .put("reply_message_id", replyMessageId)
            .put("reply_text", replyText)
            .put("event_type", eventType)
            .put("extra_json", extraJson)
            .put("created_at", createdAt)
            .put("delivery_state", deliveryState)

    companion object {
        const val SENDER_AGENT = 1
        const val SENDER_USER = 2
        const val SENDER_SYSTEM = 3
        const val DELIVERY_SENDING = "sending"
        const val DELIVERY_SENT = "sent"
        const val DELIVERY_FAILED = "failed"

        fun fromJson(json: JSONObject): CustomerServiceMessage =
            CustomerServiceMessage(
                id = json.longOrNull("id") ?: 0,
                conversationId = json.longOrNull("conversation_id") ?: 0,
                seq = json.longOrNull("seq") ?: 0,
                clientMessageId = json.stringOrNull("client_message_id") ?: "",
                senderType = json.intOrNull("sender_type") ?: json.intOrNull("source") ?: SENDER_AGENT,
                senderId = json.longOrNull("sender_id") ?: 0,
                contentType = json.intOrNull("content_type") ?: 1,
                text = json.stringOrNull("text") ?: "",
                image = json.stringOrNull("image") ?: "",
                replyMessageId = json.longOrNull("reply_message_id") ?: 0,
                replyText = json.stringOrNull("reply_text") ?: "",
                eventType = json.stringOrNull("event_type") ?: "",
                extraJson = json.stringOrNull("extra_json") ?: "",
                createdAt = json.stringOrNull("created_at") ?: "",
                deliveryState = json.stringOrNull("delivery_state") ?: DELIVERY_SENT
            )
    }
}
