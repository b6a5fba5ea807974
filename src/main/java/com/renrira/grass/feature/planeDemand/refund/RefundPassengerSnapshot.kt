/*
 * Holds one passenger's refund details and chain nodes and derives display labels for passenger
 * and certificate type plus a masked certificate number.
 */
package com.renrira.grass.feature.planeDemand.refund

internal data class RefundPassengerSnapshot(
    val passengerId: Long,
    val passengerType: String,
    val name: String,
    val certType: Int,
    val certNo: String,
    val ticketNo: String,
    val ticketPrice: Double,
    val airportTax: Double,
    val fuelTax: Double,
    val tax: Double,
    val refundFee: Double,
    val refundableAmount: Double,
    val isRebookRefund: Boolean,
    val refundChain: List<RefundChainNodeSnapshot>
) {
    val typeText: String
        get() = when (passengerType.lowercase()) {
            "child", "children" -> "儿童"
            "infant" -> "婴儿"
            else -> "成人"
        }

    val certTypeText: String
        get() = if (certType == 2) "护照" else "身份证"

    val maskedCertNo: String
        get() = if (certNo.length > 8) "${certNo.take(4)}****${certNo.takeLast(4)}" else certNo.ifBlank { "--" }
}
