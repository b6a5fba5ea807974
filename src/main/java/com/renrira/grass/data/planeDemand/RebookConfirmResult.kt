package com.renrira.grass.data.planeDemand

/** Result of a rebook confirmation. */
data class RebookConfirmResult(
    val payOrderNo: String,
    val payAmount: Double,
    val status: Int
)
