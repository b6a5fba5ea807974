/*
 * Models a passenger and its identity documents, with fields derived from those documents. toJson
 * writes every field and nests each IdentificationInfo's own JSON, and fromJson reads that shape
 * back. toRouteArg and fromRouteArg wrap the same JSON through encode and decode so a passenger
 * can travel as one string.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONArray
import org.json.JSONObject

data class PassengerInfo(
    val id: Int = 0,
    val name: String = "",
    val surName: String = "",
    val givenNames: String = "",
    val birthday: String = "",
    val sex: Int = 0,
    val phone: String = "",
    val email: String = "",
    val identifications: List<IdentificationInfo> = emptyList(),
) {
    /**
     * Taken from the first identification with category 1, and empty when none matches; passport
     * below works the same way with category 2.
     */
    val idCard: String
        get() = identifications.firstOrNull { it.category == 1 }?.idCard.orEmpty()

    val passport: String
        get() = identifications.firstOrNull { it.category == 2 }?.idCard.orEmpty()

    /**
     * Sex codes 1 and 2 each map to their own label; 0 and any other code get the third label.
     */
    val sexText: String
        get() = when (sex) {
            1 -> "男"
            2 -> "女"
            else -> "未选择"
        }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("surName", surName)
        .put("givenNames", givenNames)
        .put("birthday", birthday)
        .put("sex", sex)
        .put("phone", phone)
        .put("email", email)
        .put(
            "identifications",
            JSONArray().also { array ->
                identifications.forEach { array.put(it.toJson()) }
            },
        )

    fun toRouteArg(): String = encode(toJson())

    companion object {
        fun fromJson(json: JSONObject): PassengerInfo {
            val parsedIdentifications = mutableListOf<IdentificationInfo>()
            // A missing or non-array field counts as empty, and entries that are not objects are
            // skipped below.
            val identificationArray = json.optJSONArray("identifications") ?: JSONArray()
            for (index in 0 until identificationArray.length()) {
                val item = identificationArray.optJSONObject(index) ?: continue
                parsedIdentifications += IdentificationInfo.fromJson(item)
            }
            return PassengerInfo(
                id = json.intOrNull("id") ?: 0,
                name = json.stringOrNull("name").orEmpty(),
                surName = json.stringOrNull("surName") ?: json.stringOrNull("sur_name").orEmpty(),
                givenNames = json.stringOrNull("givenNames") ?: json.stringOrNull("given_names").orEmpty(),
                birthday = json.stringOrNull("birthday").orEmpty(),
                sex = json.intOrNull("sex") ?: 0,
                phone = json.stringOrNull("phone").orEmpty(),
                email = json.stringOrNull("email").orEmpty(),
                identifications = parsedIdentifications,
            )
        }

        // Any failure while decoding or parsing yields a default PassengerInfo with id 0 and empty
        // fields, instead of throwing.
        fun fromRouteArg(value: String): PassengerInfo = runCatching {
            fromJson(JSONObject(decode(value)))
        }.getOrDefault(PassengerInfo())
    }
}
