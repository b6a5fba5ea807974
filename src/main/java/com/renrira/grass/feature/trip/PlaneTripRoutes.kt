package com.renrira.grass.feature.trip

import com.renrira.grass.domain.common.TripInfo

/** What a trip card hands to the order routes: its order number and the amount to pay. */
data class TripPayload(val orderNo: String, val amount: String)

fun TripInfo.toTripPayload() = TripPayload(orderNo, priceText())

/** Where a trip card leads; both routes are registered in GrassApp. */
object PlaneTripRoutes {
    fun orderDetailCommon(payload: TripPayload) = "planeDemand/order/${payload.orderNo}"

    // The pay page; "demand_trip" sends a paid order on to its pay-success page.
    fun orderDetailCommonPay(payload: TripPayload) =
        "pay/${payload.orderNo}/${payload.amount}?kind=demand_trip&businessNo=${payload.orderNo}"
}
