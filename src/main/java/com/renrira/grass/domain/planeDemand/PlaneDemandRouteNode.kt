/*
 * Models one point on a flight route, converts it to and from JSON with snake_case keys, and
 * builds display text for a stop. The stay length is worked out from the node's own arrive and
 * depart times, using its own city and airport on both sides of the calculation. When that result
 * is not positive, the stored backend minutes are used instead. listFromJsonValue accepts either a
 * JSONArray or its string form and returns an empty list when neither can be read.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull

import org.json.JSONArray
import org.json.JSONObject

data class PlaneDemandRouteNode(
    val nodeType: String = "",
    val cityCode: String = "",
    val cityName: String = "",
    val airportCode: String = "",
    val airportName: String = "",
    val terminal: String = "",
    val arriveTime: String = "",
    val departTime: String = "",
    val backendStayMinutes: Int = 0,
    val remark: String = "",
) {
    /**
     * The match ignores case, so "STOP" and "Stop" both count as a stop.
     */
    val isStop: Boolean
        get() = nodeType.equals("stop", ignoreCase = true)

    /**
     * Picks the first non-blank of city name, then airport name, then airport code, and can still
     * be blank if all three are empty.
     */
    val placeText: String
        get() = when {
            cityName.isNotBlank() -> cityName
            airportName.isNotBlank() -> airportName
            else -> airportCode
        }

    // Span between arrival and departure at this node; falls back to the backend value when not positive.
    val stayDurationMinutes: Int
        get() = PlaneDemandFlightTimeCalculator.durationMinutes(
            departureTime = arriveTime,
            arrivalTime = departTime,
            departureCityCode = cityCode,
            departureAirportCode = airportCode,
            arrivalCityCode = cityCode,
            arrivalAirportCode = airportCode,
        ).takeIf { it > 0 } ?: backendStayMinutes.coerceAtLeast(0)

    /**
     * When the formatted duration is blank, this shows a fixed placeholder meaning "duration to be
     * confirmed".
     */
    val stayDurationText: String
        get() = durationText(stayDurationMinutes)
            .takeIf { it.isNotBlank() } ?: "时长待确认"

    /**
     * Joins the stop label and the duration with " · ", and a blank place leaves only the bare
     * stop word.
     */
    val displayText: String
        get() = listOf(
            if (placeText.isBlank()) "经停" else "经停 $placeText",
            stayDurationText,
        ).joinToString(" · ")

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("node_type", nodeType)
            put("city_code", cityCode)
            put("city_name", cityName)
            put("airport_code", airportCode)
            put("airport_name", airportName)
            put("terminal", terminal)
            put("arrive_time", arriveTime)
            put("depart_time", departTime)
            // Writes the backend value rather than the computed stay, so a round trip keeps the
            // server's number unchanged.
            put("stay_minutes", backendStayMinutes)
            put("remark", remark)
        }

    companion object {
        /**
         * Missing keys become empty strings, and a missing stay becomes 0.
         */
        fun fromJson(json: JSONObject): PlaneDemandRouteNode =
            PlaneDemandRouteNode(
                nodeType = json.stringOrNull("node_type").orEmpty(),
                cityCode = json.stringOrNull("city_code").orEmpty(),
                cityName = json.stringOrNull("city_name").orEmpty(),
                airportCode = json.stringOrNull("airport_code").orEmpty(),
                airportName = json.stringOrNull("airport_name").orEmpty(),
                terminal = json.stringOrNull("terminal").orEmpty(),
                arriveTime = json.stringOrNull("arrive_time").orEmpty(),
                departTime = json.stringOrNull("depart_time").orEmpty(),
                backendStayMinutes = json.intOrNull("stay_minutes") ?: 0,
                remark = json.stringOrNull("remark").orEmpty(),
            )

        fun listFromJsonValue(value: Any?): List<PlaneDemandRouteNode> {
            val array = when (value) {
                is JSONArray -> value
                is String -> runCatching { JSONArray(value.ifBlank { "[]" }) }.getOrNull()
                else -> null
            } ?: return emptyList()
            return array.objects().map(::fromJson)
        }
    }
}
