/*
 * Describes a customer service agent and converts it to and from an org.json JSONObject. toJson
 * and fromJson share the same four snake_case keys, so a round trip keeps every field.
 */
package com.renrira.grass.domain.customerService

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class CustomerServiceAgent(
    val id: Long = 0,
    val displayName: String = "",
    val presence: Int = 1,
    val maxSessions: Int = 1,
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("display_name", displayName)
            .put("presence", presence)
            .put("max_sessions", maxSessions)
    }

    companion object {
        /**
         * When a helper yields null, id falls back to 0 and presence and maxSessions to 1, the
         * same as the constructor defaults.
         */
        fun fromJson(json: JSONObject): CustomerServiceAgent {
            return CustomerServiceAgent(
                id = json.longOrNull("id") ?: 0,
                displayName = json.stringOrNull("display_name") ?: "",
                presence = json.intOrNull("presence") ?: 1,
                maxSessions = json.intOrNull("max_sessions") ?: 1,
            )
        }
    }
}
