package com.renrira.grass.feature.planeDemand.order

import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

/**
 * Amounts are per passenger and kept separately; selectedPriceTotal multiplies them by count.
 */
internal data class SelectedPriceItem(
    val title: String,
    val count: Int,
    val fare: Double,
    val tax: Double,
    val airportFee: Double,
    val fuelFee: Double
)

/** The price rows of the chosen passengers: one per passenger type at departure, with the quote's fares for it. */
internal fun selectedPriceItems(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo,
    passengers: List<PassengerInfo>,
): List<SelectedPriceItem> {
    val departDate = parseDemandDate(demand.departDate)
    val counts = passengers.groupingBy { planeDemandPassengerTypeAtDeparture(it, departDate, demand.isInternational == 1) }.eachCount()
    return listOfNotNull(
        counts["ADULT"]?.let { SelectedPriceItem("成人", it, quote.adultPriceAmount, quote.adultTax, quote.adultAirportFee, quote.adultFuelFee) },
        counts["CHILD"]?.let { SelectedPriceItem("儿童", it, quote.childPrice, quote.childTax, quote.childAirportFee, quote.childFuelFee) },
        counts["INFANT"]?.let { SelectedPriceItem("婴儿", it, quote.infantPrice, quote.infantTax, quote.infantAirportFee, quote.infantFuelFee) },
    )
}

/** The order total: each row's fare, tax and fees, times its count. */
internal fun selectedPriceTotal(items: List<SelectedPriceItem>): Double =
    items.sumOf { it.count * (it.fare + it.tax + it.airportFee + it.fuelFee) }
