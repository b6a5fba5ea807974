/*
 * Holds the outcome of an order as returned in JSON, and builds it from a JSONObject so that every
 * field has a usable value.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class PlaneDemandBuyResult(
    val scene: String = "",
    val orderNo: String = "",
    val orderStatus: Int = 0,
    val totalAmount: Double = 0.0,
    val currency: String = "CNY",
) {
    companion object {
        /**
         * Reads snake_case keys. When a helper returns null, the field takes the same default the
         * constructor declares, so a partial object still yields a complete result.
         */
        fun fromJson(json: JSONObject): PlaneDemandBuyResult =
            PlaneDemandBuyResult(
                scene = json.stringOrNull("scene").orEmpty(),
                orderNo = json.stringOrNull("order_no").orEmpty(),
                orderStatus = json.intOrNull("order_status") ?: 0,
                totalAmount = json.doubleOrNull("total_amount") ?: 0.0,
                currency = json.stringOrNull("currency") ?: "CNY",
            )
    }
}
