/*
 * Groups an order number, an amount and a payment channel into one value.
 */
package com.renrira.grass.core.payment

data class PayRequest(
    val orderNo: String,
    val amount: Double,
    val platform: PayPlatform,
)
