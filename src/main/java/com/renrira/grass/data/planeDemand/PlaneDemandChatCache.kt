/*
 * Caches chat records for each help request and account in SharedPreferences and merges newly
 * fetched records into the ones on display. Each storage key joins a SHA-256 hash of the trimmed
 * account key with the help id, which keeps the records of different accounts apart. Without a
 * positive help id and a non-empty account, nothing is read or written. The private JSON
 * converters set the cached field names and their fallback values.
 */
package com.renrira.grass.data.planeDemand

import android.content.Context
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class PlaneDemandChatCache(
    context: Context,
    private val accountKey: () -> String
) {
    private val preferences = context.getSharedPreferences(
        "grass_plane_demand_chat",
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun load(helpId: Long): List<PlaneDemandHelpRecord> {
        val key = storageKey(helpId) ?: return emptyList()
        // A help id with nothing stored returns an empty list. Stored JSON that can't be parsed
        // also gives an empty list.
        val rawRecords = preferences.getString(key, null) ?: return emptyList()
        return runCatching {
            JSONArray(rawRecords).objects().map(PlaneDemandHelpRecord.Companion::fromCacheJson)
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun mergeAndSave(
        helpId: Long,
        displayed: List<PlaneDemandHelpRecord>,
        incoming: List<PlaneDemandHelpRecord>
    ): List<PlaneDemandHelpRecord> {
        // Without a usable key the merge still happens, but nothing is stored.
        val key = storageKey(helpId) ?: return mergeHelpRecords(displayed, incoming)
        val merged = mergeHelpRecords(displayed, incoming)
        // Only the newest records are persisted; the full merged list is returned.
        preferences.edit()
            .putString(key, JSONArray(merged.takeLast(MAX_RECORDS_PER_HELP).map(PlaneDemandHelpRecord::toCacheJson)).toString())
            .apply()
        return merged
    }

    private fun storageKey(helpId: Long): String? {
        if (helpId <= 0) {
            return null
        }
        // accountKey is called on every access, so a switch of account takes effect on the next
        // call.
        val account = accountKey().trim()
        if (account.isEmpty()) {
            return null
        }
        return "records_${account.sha256()}_$helpId"
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the hash part of the key is 64
     * characters long.
     */
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .joinToString("") { "%02x".format(it) }

    private companion object {
        const val MAX_RECORDS_PER_HELP = 1_000
    }
}

/**
 * Folds existing records and then incoming ones into one list. A record matches the first earlier
 * one with the same positive server id or the same non-blank client message id. For example, a
 * local record with id 0 and client id c1 is replaced in place when the server copy with id 42 and
 * client id c1 arrives, so it keeps its position. A later copy with id 0 and client id c1 does not
 * overwrite the record that now has id 42. Records that match nothing are added at the end.
 */
fun mergeHelpRecords(
    existing: List<PlaneDemandHelpRecord>,
    incoming: List<PlaneDemandHelpRecord>
): List<PlaneDemandHelpRecord> {
    val merged = mutableListOf<PlaneDemandHelpRecord>()
    (existing + incoming).forEach { record ->
        val index = merged.indexOfFirst { item ->
            (record.id > 0 && item.id == record.id) ||
                (record.clientMessageId.isNotBlank() && item.clientMessageId == record.clientMessageId)
        }
        if (index < 0) {
            merged.add(record)
        } else if (record.id > 0 || merged[index].id <= 0) {
            merged[index] = record
        }
    }
    return merged
}

private fun PlaneDemandHelpRecord.toCacheJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("client_message_id", clientMessageId)
    .put("help_id", helpId)
    .put("user_id", userId)
    .put("merchant_id", merchantId)
    .put("source", source)
    .put("content_type", contentType)
    .put("text", text)
    .put("reply_record_id", replyRecordId)
    .put("reply_text", replyText)
    .put("reply_source", replySource)
    .put("reply_content_type", replyContentType)
    .put("created_at", createdAt)

/**
 * Missing fields fall back to 0 or empty text, except source and content type, which default to 1.
 */
private fun PlaneDemandHelpRecord.Companion.fromCacheJson(json: JSONObject): PlaneDemandHelpRecord = PlaneDemandHelpRecord(
    id = json.longOrNull("id") ?: 0,
    clientMessageId = json.stringOrNull("client_message_id").orEmpty(),
    helpId = json.longOrNull("help_id") ?: 0,
    userId = json.longOrNull("user_id") ?: 0,
    merchantId = json.longOrNull("merchant_id") ?: 0,
    source = json.intOrNull("source") ?: 1,
    contentType = json.intOrNull("content_type") ?: 1,
    text = json.stringOrNull("text").orEmpty(),
    replyRecordId = json.longOrNull("reply_record_id") ?: 0,
    replyText = json.stringOrNull("reply_text").orEmpty(),
    replySource = json.intOrNull("reply_source") ?: 0,
    replyContentType = json.intOrNull("reply_content_type") ?: 0,
    createdAt = json.stringOrNull("created_at").orEmpty()
)
