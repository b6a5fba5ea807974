/*
 * Holds one station message decoded from a JSON object, with `fromJson` mapping the snake_case
 * keys onto the fields. Missing keys fall back to the `opt*` defaults (zero or empty text), and
 * `payload` can stay null. `isRead` is derived from `readState`, and `displayTime` hands
 * `publishedAt` to `StationMessageTimeFormatter`.
 */
package com.renrira.grass.domain.user

import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class StationMessage(
    val id: Long = 0,
    val category: String = "",
    val bizType: String = "",
    val bizNo: String = "",
    val title: String = "",
    val content: String = "",
    val payload: String? = null,
    val readState: Int = 0,
    val publishedAt: String = "",
) {
    /**
     * Only `readState` 2 counts as read; 0, 1 or any other value reads as unread.
     */
    val isRead: Boolean get() = readState == 2
    /**
     * Recomputed on each access against the current time, so the same message can change from
     * today to yesterday.
     */
    val displayTime: String get() = StationMessageTimeFormatter.display(publishedAt)

    companion object {
        fun fromJson(json: JSONObject) = StationMessage(
            id = json.optLong("id"),
            category = json.optString("category"),
            bizType = json.optString("biz_type"),
            bizNo = json.optString("biz_no"),
            title = json.optString("title"),
            content = json.optString("content"),
            payload = json.stringOrNull("payload"),
            readState = json.optInt("read_state"),
            publishedAt = json.optString("published_at"),
        )
    }
}
