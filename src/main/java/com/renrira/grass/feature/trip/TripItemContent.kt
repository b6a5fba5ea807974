/*
 * Builds one trip card for a lazy list row and connects its click, pay and cancel actions.
 * Categories 5 and 6 count as demand trips: only they open the order page, pay with extra demand
 * fields and can be cancelled. No action runs when the order number is blank.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renrira.grass.domain.common.TripInfo
import com.renrira.grass.feature.pay.PayCenterLauncher

internal class TripItemContent(
    private val trips: List<TripInfo>,
    private val nav: NavController,
    private val payCenter: PayCenterLauncher,
    private val cancelTarget: MutableState<TripInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within trips, or the list access throws.
        val trip = trips[index]
        TripCard(
            trip = trip,
            onClick = {
                // Only demand trips (category 5 or 6) open the order page
                if (trip.category == 5 || trip.category == 6) {
                    val orderNo = trip.orderNo
                    if (orderNo.isNotBlank()) nav.navigate("planeDemand/order/$orderNo")
                }
            },
            onPay = {
                val orderNo = trip.orderNo
                if (orderNo.isNotBlank()) {
                    // A price text that does not parse as a number becomes 0.0. For example, "abc"
                    // is passed to the pay center as 0.0.
                    val amount = trip.priceText().toDoubleOrNull() ?: 0.0
                    // Demand trips also send a kind tag, with businessNo set to the order number.
                    // Other trips leave these to the pay center's defaults.
                    if (trip.category == 5 || trip.category == 6) {
                        payCenter.show(
                            orderNo = orderNo,
                            amount = amount,
                            kind = "demand_trip",
                            businessNo = orderNo,
                        )
                    } else {
                        payCenter.show(orderNo = orderNo, amount = amount)
                    }
                }
            },
            onCancel = {
                if ((trip.category == 5 || trip.category == 6) && trip.orderNo.isNotBlank()) {
                    // This only records the trip. The actual cancel is done by cancelTripOrder,
                    // which clears this value again on either outcome.
                    cancelTarget.value = trip
                }
            },
        )
    }
}
