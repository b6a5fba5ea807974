/*
 * Models one order event message and builds it from a JSON object, whose snake_case keys map onto
 * the camelCase fields of the same name.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Every field has a default, so a message can be built with no arguments.
 */
data class PlaneDemandOrderMessage(
    val id: Long = 0,
    val orderNo: String = "",
    val bizType: String = "",
    val bizNo: String = "",
    val sourceId: Long = 0,
    val eventType: String = "",
    val title: String = "",
    val content: String = "",
    val tone: String = "info",
    val eventAt: String = ""
) {
    companion object {
        /**
         * Where longOrNull or stringOrNull returns null, the field takes the same value as the
         * constructor default: 0 for the two ids, info for tone, and an empty string for the
         * others.
         */
        fun fromJson(json: JSONObject) = PlaneDemandOrderMessage(
            id = json.longOrNull("id") ?: 0L,
            orderNo = json.stringOrNull("order_no") ?: "",
            bizType = json.stringOrNull("biz_type") ?: "",
            bizNo = json.stringOrNull("biz_no") ?: "",
            sourceId = json.longOrNull("source_id") ?: 0L,
            eventType = json.stringOrNull("event_type") ?: "",
            title = json.stringOrNull("title") ?: "",
            content = json.stringOrNull("content") ?: "",
            tone = json.stringOrNull("tone") ?: "info",
            eventAt = json.stringOrNull("event_at") ?: ""
        )
    }
}
