/*
 * Holds the values of a flight-demand publishing form, each with a default, so a draft can be
 * created empty and changed field by field with copy.
 */
package com.renrira.grass.data.planeDemand

import com.renrira.grass.domain.planeDemand.DemandLocation

/**
 * By default there is one adult, no children or infants, transfers and stops are accepted, and the
 * date, flight number and airline are empty.
 */
data class PlaneDemandPublishDraft(
    val departure: DemandLocation = defaultDeparture(),
    val arrival: DemandLocation = defaultArrival(),
    val departDate: String = "",
    val adultCount: Int = 1,
    val childCount: Int = 0,
    val infantCount: Int = 0,
    val cabinType: Int = 1,
    val acceptTransfer: Boolean = true,
    val acceptStop: Boolean = true,
    val specifiedFlight: Boolean = false,
    val needInvoice: Boolean = false,
    val needItinerary: Boolean = false,
    val departureTime: String = "09:00",
    val arrivalTime: String = "18:00",
    val flightNo: String = "",
    val airline: String = "",
    val timeStart: String = "09:00",
    val timeEnd: String = "18:00",
) {
    /**
     * The default locations come from functions, so each call builds a new DemandLocation
     * instance.
     */
    companion object {
        fun defaultDeparture() = DemandLocation(
            "伊斯坦布尔机场",
            "IST",
            "伊斯坦布尔机场",
            "IST",
            true,
            false,
        )

        fun defaultArrival() = DemandLocation(
            "乌鲁木齐天山国际机场",
            "URC",
            "乌鲁木齐天山国际机场",
            "URC",
            true,
            false,
        )
    }
}
