/*
 * Parses a login token from a JSON response. It reads from the nested "data" object when present
 * and from the top level otherwise.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class LoginToken(
    val accessToken: String = "",
    val accessExpire: Int = 0,
    val isNew: Boolean = false,
    val refreshAfter: Int = 0,
) {
    companion object {
        fun fromJson(json: JSONObject): LoginToken {
            // Each field tries the camelCase key, then snake_case, then falls back to empty, 0 or
            // false. For example, {"data":{"access_token":"t"}} gives accessToken "t" and
            // accessExpire 0.
            val data = json.optJSONObject("data") ?: json
            return LoginToken(
                data.stringOrNull("accessToken") ?: data.stringOrNull("access_token").orEmpty(),
                data.intOrNull("accessExpire") ?: data.intOrNull("access_expire") ?: 0,
                data.optBoolean("isNew", data.optBoolean("is_new", false)),
                data.intOrNull("refreshAfter") ?: data.intOrNull("refresh_after") ?: 0,
            )
        }
    }
}
