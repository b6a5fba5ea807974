/*
 * Holds one plane ticket rebooking record built from a JSON object, and turns its numeric rebook
 * status into a Chinese display label. fromJson fills each field from a snake_case key and falls
 * back to 0 or an empty string when the helper returns null, so every field ends up non-null.
 * getStatusText reads only rebookStatus.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull

import org.json.JSONObject

/**
 * 机票改签单
 */
data class PlaneDemandRebook(
    val id: Long = 0L,
    val rebookNo: String = "",
    val originalOrderNo: String = "",
    val newOrderNo: String = "",
    val demandNo: String = "",
    val quoteNo: String = "",
    val passengerList: String = "",
    val targetCondition: String = "",   // 改签目标条件描述
    val selectedPlanNo: String = "",
    val merchantStatus: Int = 0,
    val userStatus: Int = 0,
    val rebookStatus: Int = 0,
    val payOrderNo: String = "",
    val remarkRecords: String = "",
    val createdAt: String = ""
) {
    /** 改签状态中文 */
    fun getStatusText(): String = when (rebookStatus) {
        // Codes 1 through 7 each map to a fixed label. Any other value, including the default 0
        // when rebook_status is absent, falls through to the generic in-progress label.
        1 -> "待选择改签方案"
        2 -> "待支付差价"
        3 -> "已支付，待改签出票"
        4 -> "已改签"
        5 -> "改签失败"
        6 -> "已取消"
        7 -> "已撤销"
        else -> "改签中"
    }

    companion object {
        /**
         * Each elvis default matches the constructor default. For example, JSON without "id"
         * yields id 0L, the same as PlaneDemandRebook().
         */
        fun fromJson(json: JSONObject) = PlaneDemandRebook(
            id = json.longOrNull("id") ?: 0L,
            rebookNo = json.stringOrNull("rebook_no") ?: "",
            originalOrderNo = json.stringOrNull("original_order_no") ?: "",
            newOrderNo = json.stringOrNull("new_order_no") ?: "",
            demandNo = json.stringOrNull("demand_no") ?: "",
            quoteNo = json.stringOrNull("quote_no") ?: "",
            passengerList = json.stringOrNull("passenger_list") ?: "",
            targetCondition = json.stringOrNull("target_condition") ?: "",
            selectedPlanNo = json.stringOrNull("selected_plan_no") ?: "",
            merchantStatus = json.intOrNull("merchant_status") ?: 0,
            userStatus = json.intOrNull("user_status") ?: 0,
            rebookStatus = json.intOrNull("rebook_status") ?: 0,
            payOrderNo = json.stringOrNull("pay_order_no") ?: "",
            remarkRecords = json.stringOrNull("remark_records") ?: "",
            createdAt = json.stringOrNull("created_at") ?: ""
        )
    }
}
