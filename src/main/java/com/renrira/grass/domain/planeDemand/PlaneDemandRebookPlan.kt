/*
 * Holds one rebooking plan read from a JSON object. fromJson copies snake_case keys into the
 * fields and uses zero, empty text or CNY whenever a helper yields null. statusText turns the
 * numeric planStatus into a display label.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class PlaneDemandRebookPlan(
    val id: Long = 0,
    val planNo: String = "",
    val planStatus: Int = 0,
    val totalAmount: Double = 0.0,
    val rebookFee: Double = 0.0,
    val priceDiff: Double = 0.0,
    val currency: String = "CNY",
    val validUntil: String = "",
    val remark: String = "",
    val changeRule: String = "",
    val segmentList: String = "",
) {
    /**
     * Codes 10, 20, 30, 40 and 50 read as selectable, selected, paid, ticketed and expired. Any
     * other value, including the default 0 left when plan_status is absent, falls through to the
     * pending-confirmation label.
     */
    val statusText: String
        get() = when (planStatus) {
            10 -> "可选择"
            20 -> "已选择"
            30 -> "已支付"
            40 -> "已出票"
            50 -> "已失效"
            else -> "待确认"
        }

    companion object {
        /**
         * These fallbacks match the constructor defaults, so a missing key gives the same value as
         * leaving out the argument. segmentList stays raw text, not a parsed list.
         */
        fun fromJson(json: JSONObject): PlaneDemandRebookPlan {
            return PlaneDemandRebookPlan(
                id = json.longOrNull("id") ?: 0,
                planNo = json.stringOrNull("plan_no") ?: "",
                planStatus = json.intOrNull("plan_status") ?: 0,
                totalAmount = json.doubleOrNull("total_amount") ?: 0.0,
                rebookFee = json.doubleOrNull("rebook_fee") ?: 0.0,
                priceDiff = json.doubleOrNull("price_diff") ?: 0.0,
                currency = json.stringOrNull("currency") ?: "CNY",
                validUntil = json.stringOrNull("valid_until") ?: "",
                remark = json.stringOrNull("remark") ?: "",
                changeRule = json.stringOrNull("change_rule") ?: "",
                segmentList = json.stringOrNull("segment_list") ?: "",
            )
        }
    }
}
