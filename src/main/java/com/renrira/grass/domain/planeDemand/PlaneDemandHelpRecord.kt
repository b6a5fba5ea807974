/*
 * Maps help-chat records from server JSON into an immutable value type and supplies a default for
 * each field the payload lacks. The fromJson factory reads each snake_case key through
 * null-returning JSON helpers. The private tryJsonObject helper lets the client message id also be
 * found inside a nested content object.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Field defaults apply only when the constructor is called directly; fromJson uses its own
 * fallbacks, so source becomes 1 there rather than 0.
 */
data class PlaneDemandHelpRecord(
    val id: Long = 0,
    val clientMessageId: String = "",
    val helpId: Long = 0,
    val userId: Long = 0,
    val merchantId: Long = 0,
    val source: Int = 0,
    val contentType: Int = 1,
    val text: String = "",
    val replyRecordId: Long = 0,
    val replyText: String = "",
    val replySource: Int = 0,
    val replyContentType: Int = 0,
    val createdAt: String = ""
) {
    companion object {
        /**
         * The client message id is read from the top level first, then from content, and otherwise
         * becomes an empty string.
         */
        fun fromJson(json: JSONObject): PlaneDemandHelpRecord {
            return PlaneDemandHelpRecord(
                id = json.longOrNull("id") ?: 0L,
                clientMessageId = json.stringOrNull("client_message_id")
                    ?: json.opt("content").tryJsonObject()?.stringOrNull("client_message_id")
                    ?: "",
                helpId = json.longOrNull("help_id") ?: 0L,
                userId = json.longOrNull("user_id") ?: 0L,
                merchantId = json.longOrNull("merchant_id") ?: 0L,
                source = json.intOrNull("source") ?: 1,
                contentType = json.intOrNull("content_type") ?: 1,
                text = json.stringOrNull("text").orEmpty(),
                replyRecordId = json.longOrNull("reply_record_id") ?: 0L,
                replyText = json.stringOrNull("reply_text").orEmpty(),
                replySource = json.intOrNull("reply_source") ?: 0,
                replyContentType = json.intOrNull("reply_content_type") ?: 0,
                createdAt = json.stringOrNull("created_at").orEmpty()
            )
        }

        /**
         * Accepts content either as an already-parsed object or as a JSON-encoded string; a string
         * that fails to parse yields null instead of throwing.
         */
        private fun Any?.tryJsonObject(): JSONObject? = when (this) {
            is JSONObject -> this
            is String -> runCatching { JSONObject(this) }.getOrNull()
            else -> null
        }
    }
}
