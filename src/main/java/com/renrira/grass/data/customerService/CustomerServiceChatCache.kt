/*
 * Persists customer-service conversation snapshots, transcripts and per-conversation message lists
 * as JSON strings in one private SharedPreferences file. Each key is scoped by a SHA-256 hash of
 * the current account key. Each read and write derives that hash first and does nothing, returning
 * null or an empty list, when the account key is blank. mergeAndSave combines displayed and
 * incoming messages through mergeCustomerServiceMessages, stores at most the newest 1,000 and
 * returns the full merge. Every public method is synchronized on the instance.
 */
package com.renrira.grass.data.customerService

import android.content.Context
import android.content.SharedPreferences
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage
import com.renrira.grass.domain.customerService.CustomerServiceTranscript
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomerServiceChatCache(
    context: Context,
    private val accountKey: () -> String
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("grass_plane_demand_chat", Context.MODE_PRIVATE)

    @Synchronized
    fun loadSnapshot(): CustomerServiceConversationSnapshot? {
        // accountKey is invoked on every call, so a change of account switches to that account's
        // keys at once.
        val owner = ownerHash() ?: return null
        val text = preferences.getString("customer_service_conversation_$owner", null) ?: return null
        // Stored text that fails to parse is reported as no snapshot instead of an exception.
        return runCatching { CustomerServiceConversationSnapshot.fromJson(JSONObject(text)) }.getOrNull()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun saveSnapshot(snapshot: CustomerServiceConversationSnapshot) {
        // Snapshots of conversations without a positive id are silently not stored.
        if (snapshot.conversation.id <= 0L) return
        val owner = ownerHash() ?: return
        preferences.edit().putString("customer_service_conversation_$owner", snapshot.toJson().toString()).apply()
    }

    @Synchronized
    fun loadTranscript(): CustomerServiceTranscript? {
        val owner = ownerHash() ?: return null
        val text = preferences.getString("customer_service_transcript_$owner", null) ?: return null
        return runCatching { CustomerServiceTranscript.fromJson(JSONObject(text)) }.getOrNull()
    }

    @Synchronized
    fun saveTranscript(transcript: CustomerServiceTranscript) {
        val owner = ownerHash() ?: return
        preferences.edit().putString("customer_service_transcript_$owner", transcript.toJson().toString()).apply()
    }

    @Synchronized
    fun loadMessages(conversationId: Long): List<CustomerServiceMessage> {
        val key = messageStorageKey(conversationId) ?: return emptyList()
        val text = preferences.getString(key, null) ?: return emptyList()
        // Any parse failure in the array or in a single message discards the whole cached list.
        return runCatching { JSONArray(text).objects().map(CustomerServiceMessage::fromJson) }.getOrDefault(emptyList())
    }

    @Synchronized
    @Throws(JSONException::class)
    fun mergeAndSave(
        conversationId: Long,
        displayed: List<CustomerServiceMessage>,
        incoming: List<CustomerServiceMessage>
    ): List<CustomerServiceMessage> {
        val merged = mergeCustomerServiceMessages(displayed, incoming)
        // With no usable key the merge is still returned, just not persisted.
        val key = messageStorageKey(conversationId) ?: return merged
        // Only the newest entries are kept. For example, 1,200 merged messages store items 200 to
        // 1199, while all 1,200 are returned to the caller.
        val cacheItems = merged.takeLast(MAX_MESSAGES_PER_CONVERSATION)
        preferences.edit().putString(key, JSONArray(cacheItems.map(CustomerServiceMessage::toJson)).toString()).apply()
        return merged
    }

    private fun messageStorageKey(conversationId: Long): String? {
        // Conversation ids of zero or below get no cache slot, so loadMessages returns empty for
        // them.
        if (conversationId <= 0L) return null
        val owner = ownerHash() ?: return null
        // For owner hash h and conversation 42 this gives customer_service_messages_h_42.
        return "customer_service_messages_$owner" + "_$conversationId"
    }

    // Storage keys are scoped by a hash of the account key, never the raw value.
    private fun ownerHash(): String? {
        // A key of only whitespace counts as having no account.
        val normalized = accountKey().trim()
        if (normalized.isEmpty()) return null
        return sha256(normalized)
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    private companion object {
        const val MAX_MESSAGES_PER_CONVERSATION = 1_000
    }
}
