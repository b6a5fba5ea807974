/*
 * Holds one quote's fare breakdown and uses the international flag to pick what is shown and
 * compared: fare with tax, or fare with airport and fuel fees.
 */
package com.renrira.grass.feature.planeDemand.detail

import com.renrira.grass.domain.planeDemand.moneyValue

internal data class QuotePriceItem(
    val title: String,
    val price: Double,
    val tax: Double,
    val airportFee: Double,
    val fuelFee: Double,
    val currency: String,
) {
    fun text(international: Boolean): String = if (international) {
        "票价 ${moneyValue(price, currency)}  税费 ${moneyValue(tax, currency)}"
    } else {
        "票价 ${moneyValue(price, currency)}  机建 ${moneyValue(airportFee, currency)}  燃油 ${moneyValue(fuelFee, currency)}"
    }

    /**
     * Compares only the fields the flag picks, after converting each through cents() rather than
     * as raw Doubles; title, currency and the other fields are ignored.
     */
    fun samePrice(other: QuotePriceItem, international: Boolean): Boolean = if (international) {
        price.cents() == other.price.cents() && tax.cents() == other.tax.cents()
    } else {
        price.cents() == other.price.cents() &&
            airportFee.cents() == other.airportFee.cents() &&
            fuelFee.cents() == other.fuelFee.cents()
    }
}
