package com.renrira.grass.data.planeDemand

/** Passenger selected for a rebook application. */
data class RebookApplyPassenger(
    val passengerId: Long,
    val passengerType: String? = null
)
