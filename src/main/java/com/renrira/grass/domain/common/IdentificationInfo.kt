/*
 * Models an identity document as a category code, document number, expiry text and record id, and
 * converts it to and from a JSONObject. toJson and fromJson use the same four snake_case keys.
 * When a reader returns null, fromJson falls back to the constructor defaults, and category falls
 * back to 1.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONException
import org.json.JSONObject

data class IdentificationInfo(
    val category: Int = 1,
    val idCard: String = "",
    val expirationDate: String = "",
    val id: Long = 0,
) {
    /**
     * Codes 1 and 2 each map to their own fixed label, and any other code, such as 0 or 3, gets
     * the generic label.
     */
    val categoryText: String
        get() = when (category) {
            1 -> "身份证"
            2 -> "中国护照"
            else -> "证件"
        }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("category", category)
        .put("id_card", idCard)
        .put("expiration_date", expirationDate)

    companion object {
        fun fromJson(json: JSONObject): IdentificationInfo = IdentificationInfo(
            category = json.intOrNull("category") ?: 1,
            idCard = json.stringOrNull("id_card").orEmpty(),
            expirationDate = json.stringOrNull("expiration_date").orEmpty(),
            id = json.longOrNull("id") ?: 0L,
        )
    }
}
