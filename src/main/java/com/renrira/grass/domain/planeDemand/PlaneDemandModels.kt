/*
 * Holds shared helpers for plane-demand screens: money, time and duration formatting, date-time
 * parsing, quote-segment extraction and route-argument encoding. These are stateless functions
 * that other models call while they map JSON or build display text. Each one returns an empty or
 * placeholder value on bad input rather than throwing, except routeJson.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Zero is treated as "no price" and shows nothing, while moneyValue shows "--" for missing values.
 */
internal fun money(value: Double, currency: String = "CNY"): String {
    if (value == 0.0 || value.isInfinite() || value.isNaN() || value == Double.MAX_VALUE) return ""
    return moneyValue(value, currency)
}

/**
 * For example, 12.0 gives "¥12", 12.5 gives "¥12.50", and -3.0 in USD gives "退USD 3".
 */
internal fun moneyValue(value: Double?, currency: String = "CNY", fixedTwoDecimals: Boolean = false): String {
    if (value == null || value.isInfinite() || value.isNaN() || value == Double.MAX_VALUE) return "--"
    val amount = kotlin.math.abs(value)
    val sign = if (value < 0) "退" else ""
    val unit = if (currency.isBlank() || currency == "CNY") "¥" else "$currency "
    val number = if (fixedTwoDecimals) {
        "%.2f".format(Locale.US, amount)
    } else if (amount % 1.0 == 0.0) {
        amount.toLong().toString()
    } else {
        "%.2f".format(Locale.US, amount)
    }
    return "$sign$unit$number"
}

/**
 * Blank strings are skipped as well as null ones, so ("", " ", "a") gives "a".
 */
internal fun firstNotEmpty(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() }.orEmpty()

/**
 * Expects "yyyy-MM-dd HH:mm..." input and takes characters 11 to 15 (HH:mm); a shorter string is
 * returned unchanged after the T replacement.
 */
internal fun shortTime(value: String?): String = value.orEmpty().replace("T", " ").let {
    if (it.length >= 16) it.substring(11, 16) else it
}

/**
 * Takes the month and day of a "yyyy-MM-dd..." string and joins them as MM-dd; input under 10
 * characters gives an empty string.
 */
internal fun shortDate(value: String?): String = value.orEmpty().replace("T", " ").let {
    if (it.length >= 10) "${it.substring(5, 7)}-${it.substring(8, 10)}" else ""
}

/**
 * For example, 135 gives "2h15m" and 45 gives "45m"; minutes are always appended, even when they
 * are 0.
 */
internal fun durationText(minutes: Int): String {
    if (minutes <= 0) return ""
    val hour = minutes / 60
    val minute = minutes % 60
    return buildString {
        if (hour > 0) append("${hour}h")
        append("${minute}m")
    }
}

/**
 * Returns null if the normalizer rejects the value or if the result does not match "yyyy-MM-dd
 * HH:mm:ss".
 */
internal fun parseDateTime(value: String?): LocalDateTime? {
    val normalized = normalizePlaneDemandDateTime(value) ?: return null
    return runCatching {
        LocalDateTime.parse(
            normalized,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        )
    }.getOrNull()
}

/**
 * An array under "segments" or "segment_list" comes first; otherwise segment_list is treated as a
 * JSON-encoded string, and malformed text yields an empty list.
 */
internal fun parseSegments(json: JSONObject): List<PlaneDemandQuoteSegment> {
    val array = json.optJSONArray("segments") ?: json.optJSONArray("segment_list")
    if (array != null) return array.objects().map(PlaneDemandQuoteSegment::fromJson)
    val raw = json.stringOrNull("segment_list")
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching { JSONArray(raw).objects().map(PlaneDemandQuoteSegment::fromJson) }.getOrDefault(emptyList())
}

/**
 * URLEncoder form-encodes spaces as "+", so they are rewritten to "%20"; literal plus signs are
 * already "%2B" and are not affected.
 */
fun encodePlaneDemandRouteValue(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

internal fun encode(value: String): String = encodePlaneDemandRouteValue(value)

/**
 * Parses the value as-is first, then retries after URL-decoding; if the second attempt also fails,
 * that exception propagates.
 */
internal fun routeJson(value: String): JSONObject =
    runCatching { JSONObject(value) }.getOrElse { JSONObject(URLDecoder.decode(value, "UTF-8")) }
