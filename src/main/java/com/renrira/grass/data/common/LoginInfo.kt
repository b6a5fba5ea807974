/*
 * Builds login info from JSON. The open id is read from the camelCase key, then the snake_case
 * key, and missing fields become empty strings.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class LoginInfo(
    val phone: String,
    val wxOpenId: String,
) {
    companion object {
        fun fromJson(json: JSONObject): LoginInfo = LoginInfo(
            json.stringOrNull("phone").orEmpty(),
            json.stringOrNull("wxOpenId") ?: json.stringOrNull("wx_open_id").orEmpty(),
        )
    }
}
