/*
 * Models a plane-demand refund record read from a JSONObject and turns its numeric codes into
 * display labels. fromJson fills every field and uses 0, 0.0 or an empty string wherever a helper
 * returns null. The three text properties are computed on each access, so they always reflect the
 * current codes. statusText uses the refund-stage code first and uses the merchant and user review
 * codes only when that code is not a known stage.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * 机票需求退款模型
 */
data class PlaneDemandRefund(
    val id: Long = 0,
    val refundNo: String = "",
    val isInternational: Int = 0,
    val orderNo: String = "",
    val demandNo: String = "",
    val quoteNo: String = "",
    val refundReason: Int = 0,
    val initiatorType: Int = 0,       // 2=商家
    val passengerList: String = "",
    val merchantStatus: Int = 0,      // 1=同意，2=拒绝，其他=待审核
    val refundAmount: Double = 0.0,
    val handlingFee: Double = 0.0,
    val userStatus: Int = 0,          // 1=同意，2=拒绝，其他=初始
    val refundStatus: Int = 0,        // 退款状态
    val remarkRecords: String = "",
    val createdAt: String = "",
) {
    /** 是否由商家发起退款 */
    val isMerchantInitiated: Boolean get() = initiatorType == 2

    /** 商家审核状态文字 */
    val merchantStatusText: String get() = when (merchantStatus) {
        1 -> "商家同意，已填写退款金额"
        2 -> "商家拒绝，请查看备注"
        else -> "待审核"
    }

    /** 用户确认状态文字 */
    val userStatusText: String get() = when (userStatus) {
        1 -> "同意金额"
        2 -> "拒绝金额"
        else -> "初始"
    }

    /** 退款状态文字 */
    val statusText: String get() = when (refundStatus) {
        1 -> "退票成功待退款"
        2 -> "退款发起"
        // Stage 3 depends on the amount: a refundAmount of 0.0 gives the processing-complete
        // label, while 120.5 gives the refund-success label.
        3 -> if (refundAmount <= 0) "退票处理完成" else "退款成功"
        101 -> "退票失败"
        102 -> "退款处理中断，商家可重新发起"
        103 -> "退票已取消"
        104 -> "退票流程已中止"
        else -> {
            // Order matters because the first match wins. With merchantStatus 1 and userStatus 1,
            // the first branch applies. With merchantStatus 1 and userStatus 2, the
            // amount-to-confirm label shows, since a user rejection gets no label of its own here.
            when {
                merchantStatus == 1 && userStatus == 1 -> "商家退票中"
                merchantStatus == 1 -> "待确认金额"
                merchantStatus == 2 -> "商家拒绝"
                else -> "退票中"
            }
        }
    }

    companion object {
        /**
         * Each fallback equals the constructor default, so an absent key gives the same field
         * value as a default-built instance.
         */
        fun fromJson(json: JSONObject) = PlaneDemandRefund(
            id = json.longOrNull("id") ?: 0,
            refundNo = json.stringOrNull("refund_no") ?: "",
            isInternational = json.intOrNull("is_international") ?: 0,
            orderNo = json.stringOrNull("order_no") ?: "",
            demandNo = json.stringOrNull("demand_no") ?: "",
            quoteNo = json.stringOrNull("quote_no") ?: "",
            refundReason = json.intOrNull("refund_reason") ?: 0,
            initiatorType = json.intOrNull("initiator_type") ?: 0,
            passengerList = json.stringOrNull("passenger_list") ?: "",
            merchantStatus = json.intOrNull("merchant_status") ?: 0,
            refundAmount = json.doubleOrNull("refund_amount") ?: 0.0,
            handlingFee = json.doubleOrNull("handling_fee") ?: 0.0,
            userStatus = json.intOrNull("user_status") ?: 0,
            refundStatus = json.intOrNull("refund_status") ?: 0,
            remarkRecords = json.stringOrNull("remark_records") ?: "",
            createdAt = json.stringOrNull("created_at") ?: "",
        )
    }
}
