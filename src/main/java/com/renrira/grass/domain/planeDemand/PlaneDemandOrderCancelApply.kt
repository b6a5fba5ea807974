/*
 * Holds one order-cancellation request record and builds it from a JSON object whose snake_case
 * keys map onto the camelCase fields.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Every field has a default, so a record built with no arguments holds zero for its id, statuses
 * and amount and an empty string for each text field.
 */
data class PlaneDemandOrderCancelApply(
    val id: Long = 0L,
    val cancelNo: String = "",
    val orderNo: String = "",
    val demandNo: String = "",
    val quoteNo: String = "",
    val applyStatus: Int = 0,
    val refundStatus: Int = 0,
    val refundAmount: Double = 0.0,
    val payRefundNo: String = "",
    val rejectReason: String = "",
    val handledAt: String = "",
    val createdAt: String = ""
) {
    companion object {
        /**
         * Reads each key through a null-returning helper and falls back to the constructor's
         * default when the helper yields null, so no field ends up null; a null refund_amount, for
         * example, gives 0.0. The two time fields stay as unparsed strings.
         */
        fun fromJson(json: JSONObject): PlaneDemandOrderCancelApply {
            return PlaneDemandOrderCancelApply(
                id = json.longOrNull("id") ?: 0L,
                cancelNo = json.stringOrNull("cancel_no").orEmpty(),
                orderNo = json.stringOrNull("order_no").orEmpty(),
                demandNo = json.stringOrNull("demand_no").orEmpty(),
                quoteNo = json.stringOrNull("quote_no").orEmpty(),
                applyStatus = json.intOrNull("apply_status") ?: 0,
                refundStatus = json.intOrNull("refund_status") ?: 0,
                refundAmount = json.doubleOrNull("refund_amount") ?: 0.0,
                payRefundNo = json.stringOrNull("pay_refund_no").orEmpty(),
                rejectReason = json.stringOrNull("reject_reason").orEmpty(),
                handledAt = json.stringOrNull("handled_at").orEmpty(),
                createdAt = json.stringOrNull("created_at").orEmpty()
            )
        }
    }
}
