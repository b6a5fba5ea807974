/*
 * Builds a full rebook detail from one JSON object: the rebook request, its plans, the order, the
 * demand, and a quote with its segments. A key that is missing, or holds the wrong JSON type,
 * falls back to an empty default object or list rather than stopping the parse. The top-level
 * segments feed into the quote when there are any.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.objects

import org.json.JSONObject

data class PlaneDemandRebookFullDetail(
    val apply: PlaneDemandRebook = PlaneDemandRebook(),
    val plans: List<PlaneDemandRebookPlan> = emptyList(),
    val order: PlaneDemandOrder = PlaneDemandOrder(),
    val demand: PlaneDemandInfo = PlaneDemandInfo(),
    val quote: PlaneDemandQuote = PlaneDemandQuote(),
    val segments: List<PlaneDemandQuoteSegment> = emptyList(),
) {
    companion object {
        fun fromJson(json: JSONObject): PlaneDemandRebookFullDetail {
            val quote = json.optJSONObject("quote")?.let { PlaneDemandQuote.fromJson(it) } ?: PlaneDemandQuote()
            // A missing "segments" array becomes an empty list through orEmpty, so the quote then
            // keeps whatever segments it parsed on its own.
            val segments = (json.optJSONArray("segments")?.objects().orEmpty())
                .map { PlaneDemandQuoteSegment.fromJson(it) }
            val apply = json.optJSONObject("apply")?.let { PlaneDemandRebook.fromJson(it) } ?: PlaneDemandRebook()
            val plans = (json.optJSONArray("plans")?.objects().orEmpty())
                .map { PlaneDemandRebookPlan.fromJson(it) }
            val order = json.optJSONObject("order")?.let { PlaneDemandOrder.fromJson(it) } ?: PlaneDemandOrder()
            val demand = json.optJSONObject("demand")?.let { PlaneDemandInfo.fromJson(it) } ?: PlaneDemandInfo()
            // The segments field holds only the top-level array, so it is empty whenever that
            // array is absent, even if the quote carries segments of its own.
            return PlaneDemandRebookFullDetail(
                apply = apply,
                plans = plans,
                order = order,
                demand = demand,
                // Top-level segments, when present, replace the quote's own segments
                quote = if (segments.isNotEmpty()) quote.copy(segments = segments) else quote,
                segments = segments,
            )
        }
    }
}
