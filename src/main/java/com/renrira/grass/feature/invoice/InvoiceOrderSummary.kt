/*
 * Parses an order JSON string into departure and arrival cities, departure time and passenger
 * names, accepting either camelCase or snake_case keys. It also formats the departure time for
 * display. Any parsing failure yields an all-empty summary.
 */
package com.renrira.grass.feature.invoice

import org.json.JSONArray
import org.json.JSONObject

internal data class InvoiceOrderSummary(
    val depCity: String = "",
    val arrCity: String = "",
    val depTime: String = "",
    val passengerNames: List<String> = emptyList(),
) {
    val departureText: String
        get() = depTime
            .replace('T', ' ')
            .trim()
            .let { text ->
                val match = Regex("""\d{4}-(\d{2}-\d{2})[ +](\d{2}:\d{2})""").find(text)
                if (match != null) {
                    "${match.groupValues[1]} ${match.groupValues[2]}"
                } else {
                    text.take(16)
                }
            }

    companion object {
        fun from(value: String): InvoiceOrderSummary = runCatching {
            val json = JSONObject(value)
            // A missing passenger array becomes an empty one, so the loop below runs zero times.
            val passengers = json.optJSONArray("passengerName")
                ?: json.optJSONArray("passenger_name")
                ?: JSONArray()
            InvoiceOrderSummary(
                depCity = json.optString("depCity", json.optString("dep_city")),
                arrCity = json.optString("arrCity", json.optString("arr_city")),
                depTime = json.optString("depTime", json.optString("dep_time")),
                passengerNames = buildList {
                    for (index in 0 until passengers.length()) {
                        // Blank passenger entries are skipped, so names keep their order without
                        // gaps.
                        passengers.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                },
            )
        }.getOrDefault(InvoiceOrderSummary())
    }
}
