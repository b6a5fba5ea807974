package com.renrira.grass.feature.planeDemand.refund

import com.renrira.grass.domain.planeDemand.PlaneDemandRefund
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RefundRulesTest {
    private fun states(refund: PlaneDemandRefund) = refundProcessSteps(refund).map { it.stepStatus }

    @Test
    fun processStepsFollowTheRefundStates() {
        // applied, the merchant has not answered
        assertEquals(listOf(2, 1, 0, 0, 0, 0), states(PlaneDemandRefund(initiatorType = 1)))
        // the merchant filled in an amount for the user to confirm
        assertEquals(listOf(2, 2, 1, 0, 0, 0), states(PlaneDemandRefund(initiatorType = 1, merchantStatus = 1)))
        // the user agreed, the ticket is refunded and the money is on its way
        assertEquals(
            listOf(2, 2, 2, 2, 1, 0),
            states(PlaneDemandRefund(initiatorType = 1, merchantStatus = 1, userStatus = 1, refundStatus = 2, refundAmount = 80.0)),
        )
        val rejected = refundProcessSteps(PlaneDemandRefund(initiatorType = 1, merchantStatus = 2, refundStatus = 101))
        assertEquals(listOf(2, 2, 0, 0, 0, 0), rejected.map { it.stepStatus })
        assertEquals("商家拒绝后无需确认金额", rejected[2].stepDesc)
        assertEquals(listOf("发起退票", "退票已取消"), refundProcessSteps(PlaneDemandRefund(initiatorType = 1, refundStatus = 103)).map { it.stepLabel })
        // completed with nothing to pay back skips the payment steps
        assertEquals(
            "退票处理完成",
            refundProcessSteps(PlaneDemandRefund(merchantStatus = 1, userStatus = 1, refundStatus = 3)).last().stepLabel,
        )
        // a refund the merchant started, interrupted while paying back
        val merchant = refundProcessSteps(PlaneDemandRefund(initiatorType = 2, refundStatus = 102, refundAmount = 80.0))
        assertEquals(listOf("商家主动退票", "退票成功", "退款中", "退款到账"), merchant.map { it.stepLabel })
        assertEquals(listOf(2, 2, 1, 0), merchant.map { it.stepStatus })
    }

    @Test
    fun remarkRecordsAreReadAsAJsonArray() {
        val records = JSONArray()
            .put(JSONObject().put("source", 2).put("time", "2026-01-02 10:00:00").put("content", "已受理"))
            .put(JSONObject().put("created_at", "2026-01-02 11:00:00").put("content", "请尽快"))
        val refund = PlaneDemandRefund.fromJson(JSONObject().put("remark_records", records.toString()))
        val remarks = parseRemarks(refund.remarkRecords)
        assertEquals(
            listOf(RefundRemark(2, "2026-01-02 10:00:00", "已受理"), RefundRemark(1, "2026-01-02 11:00:00", "请尽快")),
            remarks,
        )
        assertEquals(listOf("商家", "用户"), remarks.map { refundRemarkSourceText(it.source) })
        // no remarks, and no reading of the text-line form
        assertEquals(emptyList<RefundRemark>(), parseRemarks(""))
        assertEquals(emptyList<RefundRemark>(), parseRemarks("2026-01-02 10:00:00|商家|已受理"))
    }
}
