/*
 * Holds one contact. It converts to and from JSON, and to and from a route argument through the
 * shared encode and decode helpers. toJson writes camelCase keys, which fromJson reads first.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class ContactInfo(
    val id: Int = 0,
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val defaultContacts: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("phone", phone)
        .put("email", email)
        .put("defaultContacts", defaultContacts)

    fun toRouteArg(): String = encode(toJson())

    companion object {
        fun fromJson(json: JSONObject): ContactInfo = ContactInfo(
            id = json.intOrNull("id") ?: 0,
            name = json.stringOrNull("name").orEmpty(),
            phone = json.stringOrNull("phone").orEmpty(),
            email = json.stringOrNull("email").orEmpty(),
            defaultContacts = json.optBoolean("defaultContacts", json.optBoolean("default_contacts", false)),
        )

        // Any decoding or parsing failure yields an empty default contact.
        fun fromRouteArg(value: String): ContactInfo = runCatching { fromJson(JSONObject(decode(value))) }.getOrDefault(ContactInfo())
    }
}
