/*
 * Holds one refund remark as plain values, compared field by field.
 */
package com.renrira.grass.feature.planeDemand.refund

data class RefundRemark(
    // 备注来源
    val source: Int,
    // 备注时间
    val time: String,
    // 备注内容
    val content: String,
)
