/*
 * Models one refund-chain node with amounts in cents and derives display values from them;
 * isRebookNode decides which fields feed the paid-amount fallback.
 */
package com.renrira.grass.feature.planeDemand.refund

internal data class RefundChainNodeSnapshot(
    val sourceIndex: Int,
    val sequence: Int?,
    val orderNo: String?,
    val passengerId: Long?,
    val orderType: Int?,
    val rebookNo: String?,
    val ticketNo: String?,
    val ticketPriceCent: Long?,
    val taxCent: Long?,
    val airportTaxCent: Long?,
    val fuelTaxCent: Long?,
    val priceDiffCent: Long?,
    val rebookFeeCent: Long?,
    val paidAmountCent: Long?,
    val remainingRefundableCent: Long?,
    val refundAmountCent: Long?
) {
    val isRebookNode: Boolean
        get() = orderType == 2 || !rebookNo.isNullOrBlank() || priceDiffCent != null || rebookFeeCent != null

    val displayPaidAmountCent: Long?
        get() = paidAmountCent ?: when {
            // Only used when paidAmountCent is null; a rebook node sums price difference and
            // rebook fee, e.g. 3000 and 500 cents, ignoring ticket and tax fields.
            isRebookNode -> sumPresentCents(priceDiffCent, rebookFeeCent)
            else -> sumPresentCents(ticketPriceCent, taxCent, airportTaxCent, fuelTaxCent)
        }

    val refundAmountText: String
        get() = refundAmountCent?.let(::refundCentMoney) ?: "待商家确认"
}
