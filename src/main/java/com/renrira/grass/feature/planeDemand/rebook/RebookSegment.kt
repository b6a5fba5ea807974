/*
 * Holds one flight leg of a rebooking option and converts it into a PlaneDemandQuoteSegment that
 * carries the same field values. Two computed labels describe the departure and arrival ends for
 * display. The conversion needs only a fallback index from the caller.
 */
package com.renrira.grass.feature.planeDemand.rebook

import com.renrira.grass.domain.planeDemand.PlaneDemandQuoteSegment
import com.renrira.grass.domain.planeDemand.PlaneDemandRouteNode

/**
 * As a data class, equality and copy cover every constructor field, including the routeNodes list.
 * The two place labels are getters, so they are recomputed on each read and never stored.
 */
internal data class RebookSegment(
    val segmentIndex: Int,
    val airlineCode: String,
    val airlineName: String,
    val flightNo: String,
    val depCityCode: String,
    val depTime: String,
    val arrTime: String,
    val depCityName: String,
    val depAirportCode: String,
    val depAirportName: String,
    val depTerminal: String,
    val arrCityCode: String,
    val arrCityName: String,
    val arrAirportCode: String,
    val arrAirportName: String,
    val arrTerminal: String,
    val durationMinutes: Int,
    val cabin: String,
    val cabinCode: String,
    val aircraftType: String,
    val meal: String,
    val baggage: String,
    val hasStopValue: Int,
    val stopCityName: String,
    val routeNodes: List<PlaneDemandRouteNode>
) {
    /**
     * Blank parts are dropped before joining with single spaces. For example, city "A", airport
     * "B" and a blank terminal give "A B". If all three are blank, the result is an empty string.
     */
    val depPlace: String
        get() = listOf(depCityName, depAirportName, depTerminal)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * Follows the same rule as depPlace but uses the arrival fields. toQuoteSegment reads neither
     * label.
     */
    val arrPlace: String
        get() = listOf(arrCityName, arrAirportName, arrTerminal)
            .filter { it.isNotBlank() }
            .joinToString(" ")

    // A non-positive segment index falls back to the caller's position.
    fun toQuoteSegment(defaultIndex: Int): PlaneDemandQuoteSegment = PlaneDemandQuoteSegment(
        segmentIndex = segmentIndex.takeIf { it > 0 } ?: defaultIndex,
        airlineCode = airlineCode,
        airlineName = airlineName,
        flightNo = flightNo,
        depCityCode = depCityCode,
        depCityName = depCityName,
        depAirportCode = depAirportCode,
        depAirportName = depAirportName,
        depTerminal = depTerminal,
        arrCityCode = arrCityCode,
        arrCityName = arrCityName,
        arrAirportCode = arrAirportCode,
        arrAirportName = arrAirportName,
        arrTerminal = arrTerminal,
        depTime = depTime,
        arrTime = arrTime,
        durationMinutes = durationMinutes,
        cabin = cabin,
        cabinCode = cabinCode,
        aircraftType = aircraftType,
        meal = meal,
        baggage = baggage,
        hasStopValue = hasStopValue,
        stopCityName = stopCityName,
        routeNodes = routeNodes
    )
}
