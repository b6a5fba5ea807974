package com.renrira.grass.data.planeDemand

/** Result of a refund cancellation. */
data class RefundCancelResult(
    val canceled: Boolean,
    val reason: String,
    val refundStatus: Int
)
