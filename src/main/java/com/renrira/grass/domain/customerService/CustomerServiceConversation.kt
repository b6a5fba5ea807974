/*
 * Holds one customer-service conversation as an immutable record that round-trips through JSON
 * under snake_case keys. fromJson fills every field from a JSONObject, using a default wherever
 * the key helper yields null, and toJson writes the fields back under the same keys. The nested
 * agent is written only when present. The integer state code drives the derived flags isQueued,
 * isActive, isEnded and canSend and the status label in stateText.
 */
package com.renrira.grass.domain.customerService

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Every constructor default equals the fallback that fromJson uses, so a missing key and an
 * omitted argument end up with the same value.
 */
data class CustomerServiceConversation(
    val id: Long = 0,
    val conversationNo: String = "",
    val userId: Long = 0,
    val agentId: Long = 0,
    val state: Int = STATE_QUEUED,
    val priority: Int = 1,
    val lastSeq: Long = 0,
    val userUnread: Int = 0,
    val firstMessage: String = "",
    val lastMessage: String = "",
    val lastHumanSenderType: Int = 0,
    val lastUserMessageAt: String = "",
    val lastAgentMessageAt: String = "",
    val idleWarningId: Long = 0,
    val idleWarningAt: String = "",
    val idleDeadlineAt: String = "",
    val closeReason: String = "",
    val rating: Int = 0,
    val queueAt: String = "",
    val assignedAt: String = "",
    val closeAt: String = "",
    val lastMessageAt: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val agent: CustomerServiceAgent? = null
) {
    val isQueued: Boolean
        get() = state == STATE_QUEUED

    val isActive: Boolean
        get() = state == STATE_ACTIVE

    /**
     * Closed (3) and cancelled (4) both count as ended, while any code outside 1..4 is neither
     * queued, active nor ended.
     */
    val isEnded: Boolean
        get() = state == STATE_CLOSED || state == STATE_CANCELLED

    /**
     * Sending is allowed while queued as well as active, so the user can write before an agent is
     * assigned; an ended or unknown state blocks sending.
     */
    val canSend: Boolean
        get() = isQueued || isActive

    /**
     * Any unrecognised code, for example 7, maps to the fallback label instead of throwing.
     */
    val stateText: String
        get() = when (state) {
            STATE_QUEUED -> "排队中"
            STATE_ACTIVE -> "服务中"
            STATE_CLOSED -> "已结束"
            STATE_CANCELLED -> "已取消"
            else -> "未知状态"
        }

    /**
     * Every scalar field is always written, zeros and empty strings included, so the output
     * carries all keys even when fromJson filled them with defaults; only agent may be absent.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("conversation_no", conversationNo)
            .put("user_id", userId)
            .put("agent_id", agentId)
            .put("state", state)
            .put("priority", priority)
            .put("last_seq", lastSeq)
            .put("user_unread", userUnread)
            .put("first_message", firstMessage)
            .put("last_message", lastMessage)
            .put("last_human_sender_type", lastHumanSenderType)
            .put("last_user_message_at", lastUserMessageAt)
            .put("last_agent_message_at", lastAgentMessageAt)
            .put("idle_warning_id", idleWarningId)
            .put("idle_warning_at", idleWarningAt)
            .put("idle_deadline_at", idleDeadlineAt)
            .put("close_reason", closeReason)
            .put("rating", rating)
            .put("queue_at", queueAt)
            .put("assigned_at", assignedAt)
            .put("close_at", closeAt)
            .put("last_message_at", lastMessageAt)
            .put("created_at", createdAt)
            .put("updated_at", updatedAt)
            .apply {
                // The agent key is added only when agent is non-null, and fromJson reads its
                // absence back as a null agent.
                agent?.let { put("agent", it.toJson()) }
            }
    }

    companion object {
        /**
         * These codes are shared by the derived getters, the constructor default and the fromJson
         * fallback.
         */
        const val STATE_QUEUED = 1
        const val STATE_ACTIVE = 2
        const val STATE_CLOSED = 3
        const val STATE_CANCELLED = 4

        /**
         * optJSONObject returns null when "agent" is missing or not an object, so the agent stays
         * null rather than failing.
         */
        fun fromJson(json: JSONObject): CustomerServiceConversation {
            return CustomerServiceConversation(
                id = json.longOrNull("id") ?: 0,
                conversationNo = json.stringOrNull("conversation_no").orEmpty(),
                userId = json.longOrNull("user_id") ?: 0,
                agentId = json.longOrNull("agent_id") ?: 0,
                state = json.intOrNull("state") ?: STATE_QUEUED,
                priority = json.intOrNull("priority") ?: 1,
                lastSeq = json.longOrNull("last_seq") ?: 0,
                userUnread = json.intOrNull("user_unread") ?: 0,
                firstMessage = json.stringOrNull("first_message").orEmpty(),
                lastMessage = json.stringOrNull("last_message").orEmpty(),
                lastHumanSenderType = json.intOrNull("last_human_sender_type") ?: 0,
                lastUserMessageAt = json.stringOrNull("last_user_message_at").orEmpty(),
                lastAgentMessageAt = json.stringOrNull("last_agent_message_at").orEmpty(),
                idleWarningId = json.longOrNull("idle_warning_id") ?: 0,
                idleWarningAt = json.stringOrNull("idle_warning_at").orEmpty(),
                idleDeadlineAt = json.stringOrNull("idle_deadline_at").orEmpty(),
                closeReason = json.stringOrNull("close_reason").orEmpty(),
                rating = json.intOrNull("rating") ?: 0,
                queueAt = json.stringOrNull("queue_at").orEmpty(),
                assignedAt = json.stringOrNull("assigned_at").orEmpty(),
                closeAt = json.stringOrNull("close_at").orEmpty(),
                lastMessageAt = json.stringOrNull("last_message_at").orEmpty(),
                createdAt = json.stringOrNull("created_at").orEmpty(),
                updatedAt = json.stringOrNull("updated_at").orEmpty(),
                agent = json.optJSONObject("agent")?.let { CustomerServiceAgent.fromJson(it) }
            )
        }
    }
}
