/*
 * Holds one passenger's ticket, price, tax, rebooking and refund data, built from a JSON object.
 * Missing fields fall back to defaults, and the getters derive a display name and a ticket status
 * label from the stored fields.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * The constructor defaults match the fallbacks in fromJson, so parsing an empty JSON object yields
 * the same value as calling PlaneDemandPassenger() with no arguments.
 */
data class PlaneDemandPassenger(
    val id: Long = 0,
    val passengerType: String = "",
    val totalPrice: Double = 0.0,
    val ticketPrice: Double = 0.0,
    val airportTax: Double = 0.0,
    val fuelTax: Double = 0.0,
    val tax: Double = 0.0,
    val ticketNo: String = "",
    val ticketStatus: Int = 0,
    val changeStatus: Int = 0,
    val refundStatus: Int = 0,
    val rebookOrderNo: String = "",
    val rebookTicketRefunded: Boolean = false,
    val refundNo: String = "",
    val certType: Int = 1,
    val certNo: String = "",
    val chineseName: String = "",
    val firstName: String = "",
    val lastName: String = "",
) {
    /**
     * A non-blank Chinese name wins. Otherwise the non-blank first and last names are joined by a
     * space, so "Li" with a blank last name gives "Li", and all blank names give "".
     */
    val name: String get() = chineseName.ifBlank { listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ") }
    /**
     * Only status 10 shows as issued. Every other value, including unknown ones, shows as pending.
     */
    val ticketStatusText: String get() = if (ticketStatus == 10) "已出票" else "待出票"

    companion object {
        /**
         * The id falls back from "id" to "passenger_id", and chineseName falls back from
         * "chinese_name" to "name"; the first key that yields a value wins.
         */
        fun fromJson(json: JSONObject) = PlaneDemandPassenger(
            id = json.longOrNull("id") ?: json.longOrNull("passenger_id") ?: 0,
            passengerType = json.stringOrNull("passenger_type") ?: "",
            totalPrice = json.doubleOrNull("total_price") ?: 0.0,
            ticketPrice = json.doubleOrNull("ticket_price") ?: 0.0,
            airportTax = json.doubleOrNull("airport_tax") ?: 0.0,
            fuelTax = json.doubleOrNull("fuel_tax") ?: 0.0,
            tax = json.doubleOrNull("tax") ?: 0.0,
            ticketNo = json.stringOrNull("ticket_no") ?: "",
            ticketStatus = json.intOrNull("ticket_status") ?: 0,
            changeStatus = json.intOrNull("change_status") ?: 0,
            refundStatus = json.intOrNull("refund_status") ?: 0,
            rebookOrderNo = json.stringOrNull("rebook_order_no") ?: "",
            rebookTicketRefunded = json.optBoolean("rebook_ticket_refunded", false),
            refundNo = json.stringOrNull("refund_no") ?: "",
            certType = json.intOrNull("cert_type") ?: 1,
            certNo = json.stringOrNull("cert_no") ?: "",
            chineseName = json.stringOrNull("chinese_name") ?: json.stringOrNull("name") ?: "",
            firstName = json.stringOrNull("first_name") ?: "",
            lastName = json.stringOrNull("last_name") ?: "",
        )
    }
}
