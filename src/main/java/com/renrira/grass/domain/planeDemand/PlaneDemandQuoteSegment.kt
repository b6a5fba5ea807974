/*
 * Holds one flight segment of a plane-demand quote, converts it to and from the backend's
 * snake_case JSON, and derives display strings from its raw fields. fromJson reads each key
 * through the nullable helpers and defaults missing values to zero or an empty string; for airport
 * names and times it also tries a second key. toJson writes only the primary keys back. The
 * display properties are recomputed on every access, and durationText falls back on diffMinutesTo,
 * which passes both times and the city and airport codes to PlaneDemandFlightTimeCalculator.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONArray
import org.json.JSONObject

data class PlaneDemandQuoteSegment(
    val backendId: Long = 0,
    val quoteId: Long = 0,
    val segmentIndex: Int = 0,
    val airlineCode: String = "",
    val airlineName: String = "",
    val flightNo: String = "",
    val depCityCode: String = "",
    val depCityName: String = "",
    val depAirportCode: String = "",
    val depAirportName: String = "",
    val depTerminal: String = "",
    val arrCityCode: String = "",
    val arrCityName: String = "",
    val arrAirportCode: String = "",
    val arrAirportName: String = "",
    val arrTerminal: String = "",
    val depTime: String = "",
    val arrTime: String = "",
    val durationMinutes: Int = 0,
    val cabin: String = "",
    val cabinCode: String = "",
    val aircraftType: String = "",
    val meal: String = "",
    val baggage: String = "",
    val hasStopValue: Int = 0,
    val stopCityName: String = "",
    val routeNodes: List<PlaneDemandRouteNode> = emptyList()
) {
    /**
     * Joins only the non-blank parts with single spaces: city "Shanghai", a blank airport name and
     * terminal "T2" give "Shanghai T2", and all blank gives an empty string.
     */
    val depAirportText: String
        get() = listOf(
            depCityName,
            depAirportName,
            depTerminal
        ).filterNot { it.isBlank() }.joinToString(" ")

    val arrAirportText: String
        get() = listOf(
            arrCityName,
            arrAirportName,
            arrTerminal
        ).filterNot { it.isBlank() }.joinToString(" ")

    val depShortTime: String
        get() = shortTime(depTime)

    val arrShortTime: String
        get() = shortTime(arrTime)

    val depDateText: String
        get() = shortDate(depTime)

    val arrDateText: String
        get() = shortDate(arrTime)

    // Falls back to the time difference between departure and arrival when no duration is given
    val durationText: String
        get() = durationText(durationMinutes.takeIf { it > 0 } ?: diffMinutesTo(this)).ifBlank { "--" }

    val stopNodes: List<PlaneDemandRouteNode>
        get() {
            // Route nodes flagged as stops take priority, so a non-empty node list overrides
            // hasStopValue and stopCityName entirely.
            val intermediate = routeNodes.filter { it.isStop }
            return when {
                intermediate.isNotEmpty() -> intermediate
                // Used only when no node is flagged as a stop. It builds one "stop" node with
                // stopCityName in airportName, so callers handle the same node type either way.
                // Any hasStopValue other than 1 gives an empty list.
                hasStopValue == 1 -> listOf(PlaneDemandRouteNode(nodeType = "stop", airportName = stopCityName))
                else -> emptyList()
            }
        }

    val baggageTitle: String
        get() {
            // Example: airports "PVG" and "PEK" with airline "X" and flight "123" give "PVG - PEK
            // X 123", with two spaces between the halves. When every part is blank, the fixed
            // label below is returned.
            val airportTitle = listOf(depAirportName, arrAirportName)
                .filterNot { it.isBlank() }
                .joinToString(" - ")
            val flightTitle = listOf(airlineName, flightNo)
                .filterNot { it.isBlank() }
                .joinToString(" ")

            return when {
                airportTitle.isNotBlank() && flightTitle.isNotBlank() -> "$airportTitle  $flightTitle"
                airportTitle.isNotBlank() -> airportTitle
                flightTitle.isNotBlank() -> flightTitle
                else -> "航段行李"
            }
        }

    /**
     * Every field is written under its primary key, so a segment read from "dep_airport" or
     * "depart_time" is written back as "dep_airport_name" or "dep_time".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", backendId)
        put("quote_id", quoteId)
        put("segment_index", segmentIndex)
        put("airline_code", airlineCode)
        put("airline_name", airlineName)
        put("flight_no", flightNo)
        put("dep_city_code", depCityCode)
        put("dep_city_name", depCityName)
        put("dep_airport_code", depAirportCode)
        put("dep_airport_name", depAirportName)
        put("dep_terminal", depTerminal)
        put("arr_city_code", arrCityCode)
        put("arr_city_name", arrCityName)
        put("arr_airport_code", arrAirportCode)
        put("arr_airport_name", arrAirportName)
        put("arr_terminal", arrTerminal)
        put("dep_time", depTime)
        put("arr_time", arrTime)
        put("duration_minutes", durationMinutes)
        put("cabin", cabin)
        put("cabin_code", cabinCode)
        put("aircraft_type", aircraftType)
        put("meal", meal)
        put("baggage", baggage)
        put("has_stop", hasStopValue)
        put("stop_city_name", stopCityName)
        // Each node serializes itself, and the results are wrapped in one array, even when the
        // list is empty.
        put("route_nodes", JSONArray(routeNodes.map { it.toJson() }))
    }

    companion object {
        /**
         * For the fallback pairs, orEmpty binds only to the second lookup. The primary key wins
         * whenever stringOrNull returns non-null for it, the alternate key is used otherwise, and
         * "" is used if both are null. A missing numeric key becomes 0, so a segment without "id"
         * has backendId 0.
         */
        fun fromJson(json: JSONObject): PlaneDemandQuoteSegment {
            return PlaneDemandQuoteSegment(
                backendId = json.longOrNull("id") ?: 0,
                quoteId = json.longOrNull("quote_id") ?: 0,
                segmentIndex = json.intOrNull("segment_index") ?: 0,
                airlineCode = json.stringOrNull("airline_code").orEmpty(),
                airlineName = json.stringOrNull("airline_name").orEmpty(),
                flightNo = json.stringOrNull("flight_no").orEmpty(),
                depCityCode = json.stringOrNull("dep_city_code").orEmpty(),
                depCityName = json.stringOrNull("dep_city_name").orEmpty(),
                depAirportCode = json.stringOrNull("dep_airport_code").orEmpty(),
                depAirportName = json.stringOrNull("dep_airport_name") ?: json.stringOrNull("dep_airport").orEmpty(),
                depTerminal = json.stringOrNull("dep_terminal").orEmpty(),
                arrCityCode = json.stringOrNull("arr_city_code").orEmpty(),
                arrCityName = json.stringOrNull("arr_city_name").orEmpty(),
                arrAirportCode = json.stringOrNull("arr_airport_code").orEmpty(),
                arrAirportName = json.stringOrNull("arr_airport_name") ?: json.stringOrNull("arr_airport").orEmpty(),
                arrTerminal = json.stringOrNull("arr_terminal").orEmpty(),
                depTime = json.stringOrNull("dep_time") ?: json.stringOrNull("depart_time").orEmpty(),
                arrTime = json.stringOrNull("arr_time") ?: json.stringOrNull("arrival_time").orEmpty(),
                durationMinutes = json.intOrNull("duration_minutes") ?: 0,
                cabin = json.stringOrNull("cabin").orEmpty(),
                cabinCode = json.stringOrNull("cabin_code").orEmpty(),
                aircraftType = json.stringOrNull("aircraft_type").orEmpty(),
                meal = json.stringOrNull("meal").orEmpty(),
                baggage = json.stringOrNull("baggage").orEmpty(),
                hasStopValue = json.intOrNull("has_stop") ?: 0,
                stopCityName = json.stringOrNull("stop_city_name").orEmpty(),
                routeNodes = PlaneDemandRouteNode.listFromJsonValue(json.opt("route_nodes"))
            )
        }
    }

    /**
     * Departure data comes from this segment and arrival data from the argument, so
     * first.diffMinutesTo(last) spans a multi-leg trip, while durationText passes this for a
     * single leg. Along with the two time strings, the calculator receives the departure codes of
     * this segment and the arrival codes of the argument.
     */
    fun diffMinutesTo(arrivalSegment: PlaneDemandQuoteSegment): Int {
        return PlaneDemandFlightTimeCalculator.durationMinutes(
            depTime,
            arrivalSegment.arrTime,
            depCityCode,
            depAirportCode,
            arrivalSegment.arrCityCode,
            arrivalSegment.arrAirportCode
        )
    }
}
