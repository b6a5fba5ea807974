/*
 * Builds a single order-detail model from one JSON object, parsing each nested object or array
 * with the matching type's own fromJson. Parsing is one pass in the companion's fromJson, which
 * has no state between calls. Segments are parsed before the quote because the quote's segment
 * list may be replaced by them. Passenger arrays from two keys are concatenated into one list.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.objects
import org.json.JSONObject

/**
 * Every field has a default, so PlaneDemandOrderDetail() is a valid empty detail, and it is also
 * what fromJson returns for an empty JSON object.
 */
data class PlaneDemandOrderDetail(
    val order: PlaneDemandOrder = PlaneDemandOrder(),
    val demand: PlaneDemandInfo = PlaneDemandInfo(),
    val quote: PlaneDemandQuote = PlaneDemandQuote(),
    val segments: List<PlaneDemandQuoteSegment> = emptyList(),
    val passengers: List<PlaneDemandPassenger> = emptyList(),   // merged domestic + international
    val refundApplies: List<PlaneDemandRefund> = emptyList(),
    val cancelApplies: List<PlaneDemandOrderCancelApply> = emptyList(),
    val receiptRecords: List<PlaneDemandReceiptRecord> = emptyList(),
    val rebookApplies: List<PlaneDemandRebook> = emptyList(),
    val rebookPlans: List<PlaneDemandRebookPlan> = emptyList(),
    val messages: List<PlaneDemandOrderMessage> = emptyList(),
    val originalOrder: PlaneDemandOrder = PlaneDemandOrder()
) {
    companion object {
        /**
         * Every key is optional: org.json's optJSONObject and optJSONArray return null for an
         * absent key or a value of the wrong type, so that entry falls back to a default object or
         * an empty list instead of throwing.
         */
        fun fromJson(json: JSONObject): PlaneDemandOrderDetail {
            // Domestic passengers come first in the merged list; the two lists are simply
            // concatenated, so a passenger present in both arrays appears twice.
            val domesticPax = json.optJSONArray("domestic_passengers")
                ?.let { objects(it) }?.map { jsonObject ->
                    PlaneDemandPassenger.fromJson(jsonObject)
                }.orEmpty()
            val intlPax = json.optJSONArray("international_passengers")
                ?.let { objects(it) }?.map { jsonObject ->
                    PlaneDemandPassenger.fromJson(jsonObject)
                }.orEmpty()
            val segments = json.optJSONArray("segments")
                ?.let { objects(it) }.orEmpty()
                .map { jsonObject -> PlaneDemandQuoteSegment.fromJson(jsonObject) }
            // Example: if the quote has 2 segments and the top-level array has 3, the quote ends
            // with those 3; if the top-level array is missing or empty, it keeps its 2.
            val quote = (json.optJSONObject("quote")?.let { PlaneDemandQuote.fromJson(it) } ?: PlaneDemandQuote())
                .let { parsedQuote ->
                    // Top-level segments, when present, replace the quote's own segments
                    if (segments.isEmpty()) parsedQuote else parsedQuote.copy(segments = segments)
                }

            return PlaneDemandOrderDetail(
                order = json.optJSONObject("order")
                    ?.let { PlaneDemandOrder.fromJson(it) } ?: PlaneDemandOrder(),
                demand = json.optJSONObject("demand")
                    ?.let { PlaneDemandInfo.fromJson(it) } ?: PlaneDemandInfo(),
                quote = quote,
                segments = segments,
                passengers = domesticPax + intlPax,
                refundApplies = json.optJSONArray("refund_applies")
                    ?.let { objects(it) }?.map { PlaneDemandRefund.fromJson(it) }.orEmpty(),
                cancelApplies = json.optJSONArray("cancel_applies")
                    ?.let { objects(it) }?.map { PlaneDemandOrderCancelApply.fromJson(it) }.orEmpty(),
                receiptRecords = json.optJSONArray("receipt_records")
                    ?.let { objects(it) }?.map { PlaneDemandReceiptRecord.fromJson(it) }.orEmpty(),
                rebookApplies = json.optJSONArray("rebook_applies")
                    ?.let { objects(it) }?.map { PlaneDemandRebook.fromJson(it) }.orEmpty(),
                rebookPlans = json.optJSONArray("rebook_plans")
                    ?.let { objects(it) }?.map { PlaneDemandRebookPlan.fromJson(it) }.orEmpty(),
                messages = json.optJSONArray("messages")
                    ?.let { objects(it) }?.map { PlaneDemandOrderMessage.fromJson(it) }.orEmpty(),
                originalOrder = json.optJSONObject("original_order")
                    ?.let { PlaneDemandOrder.fromJson(it) } ?: PlaneDemandOrder()
            )
        }
    }
}
