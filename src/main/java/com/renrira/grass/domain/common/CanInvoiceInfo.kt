/*
 * Models a flight order that can be invoiced. It is read from a server JSON object, or carried
 * between screens as a URL-encoded JSON route argument. fromJson takes trip details from the
 * domestic or the international ticket object, trying several key spellings for each field.
 * toRouteArg writes snake_case keys, and fromRouteArg reads those same keys back. The price is
 * held as an integer count of hundredths and shown as yuan.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.round

data class CanInvoiceInfo(
    val id: Long = 0,
    val source: Int = 0,
    val sourceId: Int = 0,
    val orderNo: String = "",
    val depCity: String = "",
    val arrCity: String = "",
    val depTime: String = "",
    val passengerText: String = "",
    val priceFen: Int = 0,
    val groupDate: String = "",
) {
    /**
     * Blank cities are dropped before joining, so depCity "A" with an empty arrCity gives "A".
     * When both are blank, a fixed order label is used instead.
     */
    val routeText: String
        get() = listOf(depCity, arrCity).filter(String::isNotBlank).joinToString("-").ifBlank { "机票订单" }

    val priceText: String
        get() {
            // Whole amounts drop the decimals, so 1200 gives "¥12" and 1250 gives "¥12.50".
            // Locale.US keeps "." as the decimal separator whatever the device locale.
            val yuan = priceFen / 100.0
            return "¥${if (yuan % 1.0 == 0.0) yuan.toLong().toString() else String.format(Locale.US, "%.2f", yuan)}"
        }

    /**
     * These keys must stay in step with fromRouteArg. "price" carries the integer priceFen, not
     * yuan.
     */
    fun toRouteArg(): String = encode(
        JSONObject()
            .put("id", id)
            .put("source", source)
            .put("source_id", sourceId)
            .put("order_no", orderNo)
            .put("dep_city", depCity)
            .put("arr_city", arrCity)
            .put("dep_time", depTime)
            .put("passenger_text", passengerText)
            .put("price", priceFen)
            .put("group_date", groupDate)
    )

    companion object {
        fun fromJson(json: JSONObject): CanInvoiceInfo {
            // A missing ticket object becomes an empty JSONObject, so each key lookup on it yields
            // "" rather than failing.
            val domestic = json.optJSONObject("plane_domestic_ticket") ?: JSONObject()
            val international = json.optJSONObject("plane_international_ticket") ?: JSONObject()
            val source = json.intOrNull("source") ?: 0
            // Only source 2 picks the international ticket; any other value, including the default
            // 0, picks the domestic one.
            val ticket = if (source == 2) international else domestic
            return CanInvoiceInfo(
                id = json.longOrNull("id") ?: 0,
                source = source,
                sourceId = json.intOrNull("source_id") ?: 0,
                orderNo = first(ticket, "order_no", "orderNo"),
                depCity = first(ticket, "depCity", "dep_city", "dep_city_name", "from_city_name"),
                arrCity = first(ticket, "arrCity", "arr_city", "arr_city_name", "to_city_name"),
                depTime = first(ticket, "depTime", "dep_time", "start_time", "depart_time"),
                passengerText = first(ticket, "passengerString", "passenger_string", "passenger_name").ifBlank {
                    // When no passenger string is present, a passenger list stored as a JSON array
                    // string is parsed instead and the names are joined with "、". Any parse
                    // failure gives "".
                    runCatching {
                        val raw = first(ticket, "passenger", "passengers").ifBlank { "[]" }
                        JSONArray(raw).objects().map { first(it, "passengerName", "passenger_name", "name") }.filter(String::isNotBlank).joinToString("、")
                    }.getOrDefault("")
                },
                priceFen = first(ticket, "total_price", "totalSaleAmount", "total_sale_amount").toDoubleOrNull()?.let { round(it * 100).toInt() } ?: 0,
            ).let {
                // The ticket total was rounded into hundredths, so "123.456" becomes 12346. A
                // top-level "price" or "total_price" integer replaces it as-is.
                it.copy(
                    priceFen = json.intOrNull("price") ?: json.intOrNull("total_price") ?: it.priceFen,
                    groupDate = json.stringOrNull("group_date") ?: "",
                )
            }
        }

        fun fromRouteArg(value: String): CanInvoiceInfo {
            // Any decode or parse failure returns an all-default CanInvoiceInfo instead of
            // throwing.
            return runCatching {
                val json = JSONObject(decode(value))
                CanInvoiceInfo(
                    id = json.longOrNull("id") ?: 0,
                    source = json.intOrNull("source") ?: 0,
                    sourceId = json.intOrNull("source_id") ?: 0,
                    orderNo = json.stringOrNull("order_no").orEmpty(),
                    depCity = json.stringOrNull("dep_city").orEmpty(),
                    arrCity = json.stringOrNull("arr_city").orEmpty(),
                    depTime = json.stringOrNull("dep_time").orEmpty(),
                    passengerText = json.stringOrNull("passenger_text").orEmpty(),
                    priceFen = json.intOrNull("price") ?: 0,
                    groupDate = json.stringOrNull("group_date").orEmpty(),
                )
            }.getOrDefault(CanInvoiceInfo())
        }
    }
}
