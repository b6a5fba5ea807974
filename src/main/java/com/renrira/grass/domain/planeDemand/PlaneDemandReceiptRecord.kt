/*
 * Holds one receipt action record read from a JSON object. fromJson maps snake_case keys to fields
 * and uses 0 or an empty string whenever a helper returns null.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class PlaneDemandReceiptRecord(
    val id: Long = 0,
    val actionType: Int = 0,
    val reasonType: Int = 0,
    val reasonText: String = "",
    val beforeAutoConfirmAt: String = "",
    val afterAutoConfirmAt: String = "",
    val createdAt: String = "",
) {
    companion object {
        /**
         * Timestamps stay as the strings the JSON holds. An absent before_auto_confirm_at,
         * after_auto_confirm_at or created_at becomes empty text, not a parsed time.
         */
        fun fromJson(json: JSONObject): PlaneDemandReceiptRecord {
            return PlaneDemandReceiptRecord(
                id = json.longOrNull("id") ?: 0,
                actionType = json.intOrNull("action_type") ?: 0,
                reasonType = json.intOrNull("reason_type") ?: 0,
                reasonText = json.stringOrNull("reason_text") ?: "",
                beforeAutoConfirmAt = json.stringOrNull("before_auto_confirm_at") ?: "",
                afterAutoConfirmAt = json.stringOrNull("after_auto_confirm_at") ?: "",
                createdAt = json.stringOrNull("created_at") ?: "",
            )
        }
    }
}
