/*
 * Turns JSON strings from a refund record into remark, passenger and rebook-chain snapshots, maps
 * numeric source and reason codes to Chinese display labels, and builds the ordered progress steps
 * shown for a refund. Every parser goes through parseJsonArray, so blank or malformed input gives
 * an empty list rather than an exception. refundProcessSteps picks one fixed step layout from the
 * merchant-initiated flag, refundStatus, merchantStatus, userStatus and refundAmount. Each step
 * carries a status of 0, 1 or 2, where 1 marks a stage still waiting and 2 a stage already passed.
 * The setters at the end only assign Compose state values.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.MutableState
import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund
import org.json.JSONArray

/**
 * Missing fields fall back: source to 1, which displays as the user label, time to created_at and
 * then empty, and content to empty.
 */
fun parseRemarks(str: String): List<RefundRemark> {
    val arr = parseJsonArray(str)
    return arr.objects().map { obj ->
        RefundRemark(
            source = obj.intOrNull("source") ?: 1,
            time = obj.stringOrNull("time") ?: obj.stringOrNull("created_at") ?: "",
            content = obj.stringOrNull("content").orEmpty(),
        )
    }
}

/**
 * Any code other than 1, 2 or 3 shows the unknown label.
 */
internal fun refundRemarkSourceText(source: Int): String = when (source) {
    1 -> "用户"
    2 -> "商家"
    3 -> "平台"
    else -> "未知"
}

/**
 * Reason 1 and every unrecognized code share the voluntary-refund label, so an unknown reason is
 * never shown as unknown.
 */
internal fun refundReasonText(reason: Int): String = when (reason) {
    2 -> "与航司协商一致"
    3 -> "航班取消"
    4 -> "因伤病无法出行"
    else -> "自愿退票"
}

/**
 * The is_rebook_refund flag accepts a Boolean, a nonzero number, or the strings "true" (any case)
 * and "1"; anything else is false. The passenger id falls back to id and then 0. The name prefers
 * chinese_name, then name, then first and last name joined by a space, which is empty when both
 * are missing.
 */
internal fun parseRefundPassengers(str: String): List<RefundPassengerSnapshot> =
    parseJsonArray(str).objects().map { obj ->
        val explicitRebookRefund = obj.opt("is_rebook_refund").let { value ->
            when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
        }
        // A non-empty chain marks the passenger as a rebook refund even when the explicit flag is
        // false.
        val refundChain = parseRefundChain(obj.optJSONArray("refund_chain"))
        RefundPassengerSnapshot(
            passengerId = obj.longOrNull("passenger_id") ?: obj.longOrNull("id") ?: 0L,
            passengerType = obj.stringOrNull("passenger_type").orEmpty(),
            name = obj.stringOrNull("chinese_name")
                ?: obj.stringOrNull("name")
                ?: listOfNotNull(
                    obj.stringOrNull("first_name"),
                    obj.stringOrNull("last_name"),
                ).joinToString(" "),
            certType = obj.intOrNull("cert_type") ?: 1,
            certNo = obj.stringOrNull("cert_no").orEmpty(),
            ticketNo = obj.stringOrNull("ticket_no").orEmpty(),
            ticketPrice = obj.doubleOrNull("ticket_price") ?: 0.0,
            airportTax = obj.doubleOrNull("airport_tax") ?: 0.0,
            fuelTax = obj.doubleOrNull("fuel_tax") ?: 0.0,
            tax = obj.doubleOrNull("tax") ?: 0.0,
            refundFee = obj.doubleOrNull("refund_fee") ?: 0.0,
            refundableAmount = obj.doubleOrNull("refundable_amount") ?: 0.0,
            isRebookRefund = explicitRebookRefund || refundChain.isNotEmpty(),
            refundChain = refundChain,
        )
    }

// Newest node first: sorted by sequence (then source order) when every node has one, otherwise source order reversed.
private fun parseRefundChain(arr: JSONArray?): List<RefundChainNodeSnapshot> =
    (arr ?: JSONArray()).objects().mapIndexed { index, obj ->
        RefundChainNodeSnapshot(
            sourceIndex = index,
            sequence = obj.intOrNull("sequence"),
            orderNo = obj.stringOrNull("order_no"),
            passengerId = obj.longOrNull("passenger_id"),
            orderType = obj.intOrNull("order_type"),
            rebookNo = obj.stringOrNull("rebook_no"),
            ticketNo = obj.stringOrNull("ticket_no"),
            ticketPriceCent = obj.longOrNull("ticket_price_cent"),
            taxCent = obj.longOrNull("tax_cent"),
            airportTaxCent = obj.longOrNull("airport_tax_cent"),
            fuelTaxCent = obj.longOrNull("fuel_tax_cent"),
            priceDiffCent = obj.longOrNull("price_diff_cent"),
            rebookFeeCent = obj.longOrNull("rebook_fee_cent"),
            paidAmountCent = obj.longOrNull("paid_amount_cent"),
            remainingRefundableCent = obj.longOrNull("remaining_refundable_cent"),
            refundAmountCent = obj.longOrNull("refund_amount_cent"),
        )
    }.let { nodes ->
        if (nodes.any { it.sequence == null }) {
            // One missing sequence makes all sequences ignored: nodes A(seq 2), B(null), C(seq 1)
            // come out C, B, A. With sequences 2, 1, 1 at indices 0, 1, 2, the ascending sort
            // gives index 1, 2, 0, and reversing it gives 0, 2, 1.
            nodes.asReversed()
        } else nodes.sortedWith(
            compareBy<RefundChainNodeSnapshot> { it.sequence }.thenBy { it.sourceIndex },
        ).asReversed()
    }

/**
 * Index 0 is the newest node and lastIndex the oldest, because of the chain ordering. The oldest
 * is always titled as the original order, even when it is a rebook node. Example with three rebook
 * nodes: 0 is the current rebook, 1 the previous rebook, 2 the original order. A non-rebook node
 * at any other index also gets the original label.
 */
internal fun refundChainNodeTitle(node: RefundChainNodeSnapshot, index: Int, lastIndex: Int): String = when {
    index == lastIndex -> "原单"
    node.isRebookNode -> when (index) {
        0 -> "当前改签"
        1 -> "上次改签"
        else -> "更早改签"
    }
    else -> "原单"
}

/**
 * Returns null only when every value is null or none is given; otherwise missing values count as
 * zero. Example: (100, null, 50) gives 150, and (null, null) gives null.
 */
fun sumPresentCents(vararg values: Long?): Long? =
    values.filterNotNull().takeIf { it.isNotEmpty() }?.sum()

/**
 * Blank input is parsed as "[]", and any parse failure yields an empty array instead of throwing.
 */
private fun parseJsonArray(raw: String): JSONArray =
    runCatching { JSONArray(raw.ifBlank { "[]" }) }.getOrDefault(JSONArray())

/**
 * The checks run in a fixed order. The merchant-initiated flag wins over every status, so such a
 * refund with status 103 or 104 never reaches the cancel or abort layouts below.
 */
internal fun refundProcessSteps(refund: PlaneDemandRefund): List<ProcessStep> {
    if (refund.isMerchantInitiated) {
        return merchantInitiatedRefundProcessSteps(refund)
    }

    if (refund.refundStatus == 103) {
        return listOf(
            ProcessStep("发起退票", refund.createdAt, 2),
            ProcessStep("退票已取消", "用户已取消退票申请", 2),
        )
    }
    if (refund.refundStatus == 104) {
        return listOf(
            ProcessStep("发起退票", refund.createdAt, 2),
            ProcessStep("退票流程已中止", "商家已中止本次退票流程，请查看备注", 2),
        )
    }

    // A completed refund of zero or less marks every step done and replaces the refund and arrival
    // stages with a notice that no payment-center refund is needed.
    if (refund.refundStatus == 3 && refund.refundAmount <= 0.0) {
        return listOf(
            ProcessStep("发起退票", refund.createdAt, 2),
            ProcessStep(
                stepLabel = "商家审批，填写退款金额",
                stepDesc = merchantProcessDescription(refund.merchantStatus),
                stepStatus = 2,
            ),
            ProcessStep(
                stepLabel = "用户确认退款金额",
                stepDesc = userProcessDescription(refund.userStatus, merchantRejected = false),
                stepStatus = 2,
            ),
            ProcessStep("退票成功", stepDesc = "", stepStatus = 2),
            ProcessStep("退票处理完成", "退款金额为0，无需支付中心退款", 2),
        )
    }

    val merchantRejected = refund.merchantStatus == 2
    val userRejected = refund.userStatus == 2
    // The merchant stage waits (1) only while merchantStatus is 0.
    val merchantStep = if (refund.merchantStatus == 0) 1 else 2
    // Example: merchantStatus 1 and userStatus 0 give a merchant step of 2 and a user step of 1. A
    // pending or rejecting merchant keeps the user step at 0.
    val userStep = when {
        refund.merchantStatus == 0 -> 0
        merchantRejected -> 0
        refund.userStatus == 0 -> 1
        else -> 2
    }
    // The ticket stage advances only after the user agrees (userStatus 1). It waits while
    // refundStatus is 0 or 101 and counts as passed otherwise.
    val ticketRefundStep = when (refund.userStatus) {
        1 -> if (refund.refundStatus == 101 || refund.refundStatus == 0) 1 else 2
        else -> 0
    }
    // Only status 2 (processing) and status 3 (arrived) move the refund stage; the arrival stage
    // completes only at 3.
    val refundStep = when (refund.refundStatus) {
        2 -> 1
        3 -> 2
        else -> 0
    }
    val arrivalStep = when (refund.refundStatus) {
        3 -> 2
        else -> 0
    }

    return listOf(
        ProcessStep("发起退票", refund.createdAt, 2),
        ProcessStep("商家审批，填写退款金额", merchantProcessDescription(refund.merchantStatus), merchantStep),
        ProcessStep("用户确认退款金额", userProcessDescription(refund.userStatus, merchantRejected), userStep),
        ProcessStep(
            "退票",
            ticketRefundProcessDescription(refund.refundStatus, userRejected),
            ticketRefundStep,
        ),
        ProcessStep("退款", if (refund.refundStatus == 2) "退款处理中" else "", refundStep),
        ProcessStep("退款到账", if (refund.refundStatus == 3) "退款已到账" else "", arrivalStep),
    )
}

/**
 * Same zero-amount shortcut as the user-initiated flow, but there are no approval stages because
 * the merchant started the refund.
 */
private fun merchantInitiatedRefundProcessSteps(refund: PlaneDemandRefund): List<ProcessStep> {
    if (refund.refundStatus == 3 && refund.refundAmount <= 0.0) {
        return listOf(
            ProcessStep("商家主动退票", refund.createdAt, 2),
            ProcessStep("退票成功", stepDesc = "", stepStatus = 2),
            ProcessStep("无需退款", "退款金额为0，无需支付中心退款", 2),
            ProcessStep("退票处理完成", "本次退票流程已完成", 2),
        )
    }

    // Every status except 101 shows the ticket step as passed, including 0.
    val ticketRefundStep = when (refund.refundStatus) {
        101 -> 1
        else -> 2
    }
    val refundStep = when (refund.refundStatus) {
        2 -> 1
        3 -> 2
        // Status 102 (interrupted) is shown as still waiting, like status 2.
        102 -> 1
        else -> 0
    }
    val arrivalStep = when (refund.refundStatus) {
        3 -> 2
        else -> 0
    }

    return listOf(
        ProcessStep("商家主动退票", refund.createdAt, 2),
        ProcessStep(
            stepLabel = "退票成功",
            stepDesc = if (refund.refundStatus == 101) "退票处理失败" else "",
            stepStatus = ticketRefundStep,
        ),
        ProcessStep(
            stepLabel = "退款中",
            stepDesc = when (refund.refundStatus) {
                2 -> "退款正在原支付渠道处理中"
                3 -> "退款处理完成"
                102 -> "退款处理中断，等待重新处理"
                else -> ""
            },
            stepStatus = refundStep,
        ),
        ProcessStep("退款到账", if (refund.refundStatus == 3) "退款已到账" else "", arrivalStep),
    )
}

/**
 * Status 0 and any unknown code read as awaiting merchant review.
 */
private fun merchantProcessDescription(merchantStatus: Int): String = when (merchantStatus) {
    1 -> "商家已同意并填写退款金额"
    2 -> "商家已拒绝，请查看备注"
    else -> "待商家审核"
}

private fun userProcessDescription(
    userStatus: Int,
    merchantRejected: Boolean,
): String = when {
    // A merchant rejection overrides whatever userStatus holds.
    merchantRejected -> "商家拒绝后无需确认金额"
    userStatus == 1 -> "用户已同意退款金额"
    userStatus == 2 -> "用户已拒绝退款金额"
    else -> "待用户确认"
}

private fun ticketRefundProcessDescription(
    refundStatus: Int,
    userRejected: Boolean,
): String = when {
    // A user rejection overrides the text for every refund status.
    userRejected -> "用户拒绝金额后暂停退票"
    refundStatus == 1 -> "退票成功，待退款"
    refundStatus == 101 -> "退票失败"
    refundStatus == 102 -> "退款处理中断，等待商家重新发起"
    else -> "退票中"
}

/**
 * Assigning state.value notifies Compose readers of the state. setTextValue and setTextValueAlt
 * below do the same for strings.
 */
private fun setRefundValue(state: MutableState<PlaneDemandRefund>, value: PlaneDemandRefund) {
    state.value = value
}

fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

fun setTextValueAlt(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRemarkInputText(state: MutableState<String>, value: String) {
    state.value = value
}
