/*
 * Holds the state of a user deletion request, with constructor defaults standing for no request,
 * and builds it from a JSON object through the companion's fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class UserDeletionStatus(
    val requested: Boolean = false,
    val requestNo: String = "",
    val status: Int = 0,
    val statusText: String = "未申请注销",
    val requestedAt: String = "",
    val executeAt: String = "",
    val remainingSeconds: Int = 0,
    val canCancel: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject): UserDeletionStatus {
            // Where stringOrNull or intOrNull give null, the field becomes an empty string or 0,
            // so an absent status_text ends as an empty string rather than the constructor's
            // default text.
            return UserDeletionStatus(
                requested = json.optBoolean("requested", false),
                requestNo = json.stringOrNull("request_no").orEmpty(),
                status = json.intOrNull("status") ?: 0,
                statusText = json.stringOrNull("status_text").orEmpty(),
                requestedAt = json.stringOrNull("requested_at").orEmpty(),
                executeAt = json.stringOrNull("execute_at").orEmpty(),
                remainingSeconds = json.intOrNull("remaining_seconds") ?: 0,
                canCancel = json.optBoolean("can_cancel", false)
            )
        }
    }
}
