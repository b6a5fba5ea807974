/*
 * Models a help ticket and converts it between a JSONObject and a route-argument string. fromJson
 * reads snake_case keys through the intOrNull, longOrNull and stringOrNull helpers and turns each
 * absent value into 0 or an empty string. toRouteArg writes the same keys into a new JSONObject
 * and passes its text to encode, while fromRouteArg runs its input through routeJson and then
 * fromJson.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * 求助单，缺失字段用安全默认值兜底。
 */
data class PlaneDemandHelp(
    val id: Long = 0,
    val userId: Long = 0,
    val merchantId: Long = 0,
    val helpNo: String = "",
    val title: String = "",
    val content: String = "",
    val merchantName: String = "",
    val demandNo: String = "",
    val quoteNo: String = "",
    val orderNo: String = "",
    val status: Int = 0,
    val lastMessage: String = "",
    val lastSource: Int = 0,
    val lastMessageAt: String = "",
    val userUnreadCount: Int = 0,
    val merchantUnreadCount: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
) {
    companion object {
        /**
         * status reads "status" first and falls back to "state" only when intOrNull yields null
         * for "status". For example, {"state": 2} gives 2, and a ticket with neither key gives 0.
         */
        fun fromJson(json: JSONObject): PlaneDemandHelp = PlaneDemandHelp(
            id = json.longOrNull("id") ?: 0,
            userId = json.longOrNull("user_id") ?: 0,
            merchantId = json.longOrNull("merchant_id") ?: 0,
            helpNo = json.stringOrNull("help_no").orEmpty(),
            title = json.stringOrNull("title").orEmpty(),
            content = json.stringOrNull("content").orEmpty(),
            merchantName = json.stringOrNull("merchant_name").orEmpty(),
            demandNo = json.stringOrNull("demand_no").orEmpty(),
            quoteNo = json.stringOrNull("quote_no").orEmpty(),
            orderNo = json.stringOrNull("order_no").orEmpty(),
            status = json.intOrNull("status") ?: json.intOrNull("state") ?: 0,
            lastMessage = json.stringOrNull("last_message").orEmpty(),
            lastSource = json.intOrNull("last_source") ?: 0,
            lastMessageAt = json.stringOrNull("last_message_at").orEmpty(),
            userUnreadCount = json.intOrNull("user_unread_count") ?: 0,
            merchantUnreadCount = json.intOrNull("merchant_unread_count") ?: 0,
            createdAt = json.stringOrNull("created_at").orEmpty(),
            updatedAt = json.stringOrNull("updated_at").orEmpty(),
        )

        /**
         * Any exception from routeJson or fromJson is caught and turned into a ticket with every
         * field at its default. Callers therefore get no error, only an id of 0.
         */
        fun fromRouteArg(value: String): PlaneDemandHelp = runCatching { fromJson(routeJson(value)) }.getOrElse { PlaneDemandHelp() }
    }

    /**
     * Writes the keys fromJson reads, but stores status only under "status". A new field must be
     * added both here and in fromJson, or it falls back to its default after the route round trip.
     */
    fun toRouteArg(): String = encode(JSONObject().apply {
        put("id", id)
        put("user_id", userId)
        put("merchant_id", merchantId)
        put("help_no", helpNo)
        put("title", title)
        put("content", content)
        put("merchant_name", merchantName)
        put("demand_no", demandNo)
        put("quote_no", quoteNo)
        put("order_no", orderNo)
        put("status", status)
        put("last_message", lastMessage)
        put("last_source", lastSource)
        put("last_message_at", lastMessageAt)
        put("user_unread_count", userUnreadCount)
        put("merchant_unread_count", merchantUnreadCount)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
    }.toString())
}
