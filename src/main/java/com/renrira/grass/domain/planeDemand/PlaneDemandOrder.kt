/*
 * Holds one order record as an immutable data class and gives it a display label derived from its
 * numeric status. The companion parser builds it from a JSON object through nullable lookup
 * helpers. Each lookup falls back to the value that matches its constructor default.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Timestamps stay as raw strings and flags stay as raw Ints, so callers must interpret both
 * themselves.
 */
data class PlaneDemandOrder(
    val orderNo: String = "",
    val demandNo: String = "",
    val quoteNo: String = "",
    val userId: Long = 0,
    val isInternational: Int = 0,
    val orderType: Int = 0,
    val originalOrderNo: String = "",
    val rebookNo: String = "",
    val totalAmount: Double = 0.0,
    val currency: String = "CNY",
    val status: Int = 0,
    val isReceiptConfirmed: Int = 0,
    val autoConfirmReceiptAt: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactEmail: String = "",
    val payAt: String = "",
    val createdAt: String = ""
) {
    /**
     * Computed on every read rather than stored, so it always tracks status after a copy.
     */
    val statusText: String
        get() = when (status) {
            10 -> "待支付"
            20 -> "支付中"
            30 -> "已支付"
            35 -> "部分出票"
            40 -> "已取消"
            50 -> "已关闭"
            100 -> "已出票"
            else -> "处理中"
        }

    companion object {
        /**
         * A null from a lookup helper yields the matching constructor default. For example, a null
         * currency becomes CNY and a null user_id becomes 0L.
         */
        fun fromJson(json: JSONObject): PlaneDemandOrder {
            return PlaneDemandOrder(
                orderNo = json.stringOrNull("order_no").orEmpty(),
                demandNo = json.stringOrNull("demand_no").orEmpty(),
                quoteNo = json.stringOrNull("quote_no").orEmpty(),
                userId = json.longOrNull("user_id") ?: 0L,
                isInternational = json.intOrNull("is_international") ?: 0,
                orderType = json.intOrNull("order_type") ?: 0,
                originalOrderNo = json.stringOrNull("original_order_no").orEmpty(),
                rebookNo = json.stringOrNull("rebook_no").orEmpty(),
                totalAmount = json.doubleOrNull("total_amount") ?: 0.0,
                currency = json.stringOrNull("currency") ?: "CNY",
                status = json.intOrNull("status") ?: 0,
                isReceiptConfirmed = json.intOrNull("is_receipt_confirmed") ?: 0,
                autoConfirmReceiptAt = json.stringOrNull("auto_confirm_receipt_at").orEmpty(),
                contactName = json.stringOrNull("contact_name").orEmpty(),
                contactPhone = json.stringOrNull("contact_phone").orEmpty(),
                contactEmail = json.stringOrNull("contact_email").orEmpty(),
                payAt = json.stringOrNull("pay_at").orEmpty(),
                createdAt = json.stringOrNull("created_at").orEmpty()
            )
        }
    }
}
