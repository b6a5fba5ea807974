/*
 * Shared JSON helpers: a string lookup across alternative keys, URL encoding of JSON for route
 * arguments, and a check that an ID card number matches a birthday.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Returns the first key whose stringOrNull is non-null, or "" if none match.
 */
fun first(json: JSONObject, vararg keys: String): String = keys.firstNotNullOfOrNull { json.stringOrNull(it) }.orEmpty()

/**
 * The JVM name keeps this static method from clashing with the top-level first above.
 */
@JvmName("firstOf")
fun JSONObject.first(vararg keys: String): String = first(this, *keys)

fun encode(json: JSONObject): String = URLEncoder.encode(json.toString(), Charsets.UTF_8.name())

/**
 * Input that already parses as JSON is returned unchanged; anything else is URL-decoded.
 */
fun decode(value: String): String = runCatching {
    JSONObject(value)
    value
}.getOrElse { URLDecoder.decode(value, Charsets.UTF_8.name()) }

/** 身份证第 7–14 位（YYYYMMDD）须与出生日期一致；任一为空或身份证不足 14 位时不校验。 */
fun chineseIdBirthdayMatches(idCard: String, birthday: String): Boolean {
    val idNumber = idCard.trim().replace(" ", "")
    val birthdayDate = birthday.trim().take(10)
    if (idNumber.isBlank() || birthdayDate.isBlank()) return true
    if (idNumber.length < 14) return true
    val birthdayDigits = birthdayDate.filter { it.isDigit() }
    if (birthdayDigits.length != 8) return false
    return idNumber.substring(6, 14) == birthdayDigits
}
