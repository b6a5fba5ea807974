/*
 * Pairs a rebook request with its plans, parsed from JSON with empty defaults for missing keys. It
 * also gives an identifier and the first plan.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.objects

import org.json.JSONObject

/**
 * Example for id: with a blank rebookNo, apply.id 7 and no plans, the key becomes "rebook-7-" with
 * a trailing dash.
 */
data class PlaneDemandRebookOrderOption(
    val apply: PlaneDemandRebook = PlaneDemandRebook(),
    val plans: List<PlaneDemandRebookPlan> = emptyList(),
) {
    // Falls back to a synthetic key built from the apply id and first plan number
    val id: String
        get() = apply.rebookNo.ifBlank { "rebook-${apply.id}-${plans.firstOrNull()?.planNo.orEmpty()}" }

    /**
     * Returns null when plans is empty; the fallback id reads the same first plan.
     */
    val firstPlan: PlaneDemandRebookPlan?
        get() = plans.firstOrNull()

    companion object {
        fun fromJson(json: JSONObject): PlaneDemandRebookOrderOption {
            val apply = json.optJSONObject("apply")?.let { PlaneDemandRebook.fromJson(it) } ?: PlaneDemandRebook()
            val plans = (json.optJSONArray("plans")?.objects().orEmpty())
                .map { PlaneDemandRebookPlan.fromJson(it) }
            return PlaneDemandRebookOrderOption(apply = apply, plans = plans)
        }
    }
}
