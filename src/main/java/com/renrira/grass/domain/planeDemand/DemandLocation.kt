/*
 * Describes a plane-demand location, either a city or an airport, built from a JSON object by one
 * of two factories. Each factory reads its own code and name keys and turns missing strings into
 * empty ones. The location also gives a cache key, a shortened display name and case-insensitive
 * keyword matching.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class DemandLocation(
    val name: String,
    val code: String,
    val cityName: String,
    val cityCode: String,
    val international: Boolean,
    val airport: Boolean,
    val spelling: String = "",
    val hot: Boolean = false,
    val aliases: List<String> = emptyList(),
    val countryCode: String = "",
    val country: String = "",
    val timeZoneOffsetHours: Int? = null
) {
    /**
     * The type prefix keeps a city and an airport with the same code apart, for example "city:ABC"
     * versus "airport:ABC".
     */
    val cacheKey: String get() = "${if (airport) "airport" else "city"}:$code"
    /**
     * The order of removals matters: "X国际机场" loses 机场 and then 国际 to give "X", while the reverse
     * order would leave "X国际".
     */
    val displayName: String get() = name.removeSuffix("机场").removeSuffix("国际")

    companion object {
        // Both name fields come from name_chinese with "(中国)" removed, and both code fields come
        // from city_iata_code, so a city is its own city.
        fun city(json: JSONObject): DemandLocation = DemandLocation(
            name = json.stringOrNull("name_chinese").orEmpty().replace("(中国)", ""),
            code = json.stringOrNull("city_iata_code").orEmpty(),
            cityName = json.stringOrNull("name_chinese").orEmpty().replace("(中国)", ""),
            cityCode = json.stringOrNull("city_iata_code").orEmpty(),
            international = json.optBoolean("is_intl"),
            airport = false,
            spelling = json.stringOrNull("name_spelling").orEmpty(),
            hot = json.optBoolean("is_hot"),
            aliases = json.optJSONArray("names")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty(),
            countryCode = json.stringOrNull("country_iso_2").orEmpty(),
            country = json.stringOrNull("country").orEmpty(),
            timeZoneOffsetHours = json.intOrNull("time_zone")
        )

        // hot, countryCode and country keep their defaults here, and name keeps any "(中国)" that
        // cityName strips.
        fun airport(json: JSONObject): DemandLocation = DemandLocation(
            name = json.stringOrNull("name_chinese").orEmpty(),
            code = json.stringOrNull("airport_iata_code").orEmpty(),
            cityName = json.stringOrNull("city_name_chinese").orEmpty().replace("(中国)", ""),
            cityCode = json.stringOrNull("city_iata_code").orEmpty(),
            international = json.optBoolean("is_intl"),
            airport = true,
            spelling = json.stringOrNull("name_spelling").orEmpty(),
            aliases = json.optJSONArray("names")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty(),
            timeZoneOffsetHours = json.intOrNull("time_zone")
        )
    }

    /**
     * A blank keyword matches everything, and otherwise any field containing it matches regardless
     * of case; "ab" matches code "ABC". Country fields are not searched.
     */
    fun matches(keyword: String): Boolean {
        val needle = keyword.trim().lowercase()
        if (needle.isBlank()) return true
        return listOf(name, code, cityName, cityCode, spelling)
            .plus(aliases)
            .any { it.lowercase().contains(needle) }
    }
}
