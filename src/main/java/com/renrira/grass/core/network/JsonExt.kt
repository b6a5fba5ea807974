/*
 * Offers null-tolerant readers and a conditional writer for org.json. Missing and JSON-null values
 * become Kotlin null, and for strings so do blank text and the literal "null".
 */
package com.renrira.grass.core.network

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.stringOrNull(name: String): String? =
    optString(name).takeIf { it.isNotBlank() && it != "null" }

fun JSONObject.doubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name) else null

fun JSONObject.longOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

fun JSONObject.intOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

fun JSONArray.objects(): List<JSONObject> =
    buildList {
        for (index in 0 until length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            optJSONObject(index)?.let(::add)
        }
    }

/**
 * Without this JvmName, both functions would compile to the same JVM signature,
 * objects(JSONArray).
 */
@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

@Throws(JSONException::class)
fun JSONObject.putIfNotNull(name: String, value: Any?): JSONObject {
    if (value != null) put(name, value)
    return this
}
