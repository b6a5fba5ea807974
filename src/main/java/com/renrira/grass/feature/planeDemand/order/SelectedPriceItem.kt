package com.renrira.grass.feature.planeDemand.order

/**
 * Amounts are kept separately; nothing here multiplies them by count.
 */
private data class SelectedPriceItem(
    val title: String,
    val count: Int,
    val fare: Double,
    val tax: Double,
    val airportFee: Double,
    val fuelFee: Double
)
