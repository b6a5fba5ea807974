/*
 * Models one trip order for display. fromJson builds it from a JSON record, and helper methods
 * turn the raw fields into UI text. fromJson picks a nested object by category and reads each
 * field from it under several alternative keys. For the order number and state text it falls back
 * to the top-level record. needPay and cancelOrRefund branch on category first, because the same
 * orderStatus number means different things in categories 1, 2 and 5/6, and displayStateText has
 * its own status table only for 5/6. Every String field defaults to empty and every Int to zero,
 * so blank or zero checks stand for missing data.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import org.json.JSONObject

data class TripInfo(
    val id: Long = 0L,
    val sourceKey: String = "",
    val orderNo: String = "",
    val title: String = "",
    val subTitle: String = "",
    val timeText: String = "",
    val stateText: String = "",
    val category: Int = 0,
    val orderStatus: Int = 0,
    val depCityName: String = "",
    val arrCityName: String = "",
    val depAirportName: String = "",
    val arrAirportName: String = "",
    val carrierName: String = "",
    val carrierCode: String = "",
    val flightNo: String = "",
    val depTime: String = "",
    val arrTime: String = "",
    val totalPrice: String = "",
    val amount: Int = 0,
    val isInternational: Int = 0,
) {
    /**
     * Unknown categories are never payable. For example, category 1 with status 2 gives true,
     * while category 2 with status 2 gives false.
     */
    fun needPay(): Boolean {
        return when (category) {
            1 -> orderStatus == 2 || orderStatus == 4
            2 -> orderStatus == 4
            5, 6 -> orderStatus == 10 || orderStatus == 20
            else -> false
        }
    }

    /**
     * Categories 1 and 2 share the codes 8 and 9 here, unlike needPay, where only category 1 also
     * accepts status 2.
     */
    fun cancelOrRefund(): Boolean {
        return when (category) {
            1 -> orderStatus == 8 || orderStatus == 9
            2 -> orderStatus == 8 || orderStatus == 9
            5, 6 -> orderStatus == 40 || orderStatus == 50
            else -> false
        }
    }

    fun priceText(): String {
        // A blank totalPrice falls back to amount as a whole number, and amount 0 yields "0", so
        // the result is never blank. For example, a blank price with amount 1200 gives "1200".
        return totalPrice.ifBlank { if (amount != 0) amount.toString() else "0" }
    }

    fun routeText(): String {
        // Only non-blank cities are joined, so one missing city leaves just the other name. With
        // both missing, it falls back to the title and then to a fixed label.
        return listOf(depCityName, arrCityName)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { title.ifBlank { "行程" } }
    }

    fun carrierDisplayName(): String {
        // A non-blank carrier code wins over carrierName and is turned into a name by
        // AirlineNames.
        return if (carrierCode.isNotBlank()) AirlineNames.displayName(carrierCode) else carrierName
    }

    fun depArrTimeText(): String {
        return TripTimeFormatter.format(depTime, arrTime, timeText)
    }

    /**
     * A server-supplied stateText always wins. The category 5/6 table uses the same codes as
     * needPay and cancelOrRefund. Categories 1 and 2 always get the generic processing label.
     */
    fun displayStateText(): String {
        if (stateText.isNotBlank()) return stateText
        if (category == 5 || category == 6) {
            return when (orderStatus) {
                10, 20 -> "待支付"
                30 -> "已支付，待出票"
                40 -> "已取消"
                50 -> "已关闭"
                else -> "处理中"
            }
        }
        return "处理中"
    }

    fun displaySubtitle(): String {
        // Rebuilds the subtitle the way fromJson does, but with the display carrier name. The
        // stored subTitle is used only when all three pieces are blank.
        val baseSubtitle = listOf(carrierDisplayName(), flightNo, depAirportName.takeIf { it.isNotBlank() }?.let { "$it 出发" }.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" | ")
        return baseSubtitle.ifBlank { subTitle }
    }

    companion object {
        fun fromJson(json: JSONObject): TripInfo {
            // trip_category takes precedence over category. If neither yields an Int, category is
            // 0, which selects no nested key.
            val category = json.intOrNull("trip_category") ?: json.intOrNull("category") ?: 0
            // The order details sit in a nested object whose key depends on the category
            val sourceKey = when (category) {
                1 -> "trip_plane_domestic"
                2 -> "trip_plane_plane_international"
                5, 6 -> "trip_plane_demand"
                else -> ""
            }
            // If sourceKey is empty or that nested object is absent, source is the record itself,
            // so flat records are read with the same key lookups.
            val source = json.optJSONObject(sourceKey) ?: json
            // The order number is looked up in the nested object first, then in the outer record.
            val orderNo = source.first("order_no", "orderNo", "no", "source_no")
                .ifBlank { json.first("order_no", "orderNo", "no", "source_no") }
            val depCity = source.first("dep_city_name", "depCity", "dep_city", "from_city_name", "from_city")
            val arrCity = source.first("arr_city_name", "arrCity", "arr_city", "to_city_name", "to_city")
            // Without a title key, the title becomes the non-blank cities joined with a dash,
            // which may leave it blank.
            val title = json.first("title", "route", "name").ifBlank {
                listOf(depCity, arrCity).filter { it.isNotBlank() }.joinToString(" - ")
            }
            // The id lookup ends at 0L when none of the four lookups yields a Long.
            val id = source.longOrNull("id") ?: json.longOrNull("id") ?: json.longOrNull("order_id") ?: json.longOrNull("source_id") ?: 0L
            return TripInfo(
                id = id,
                sourceKey = sourceKey,
                orderNo = orderNo,
                title = title,
                subTitle = json.first("sub_title", "subtitle").ifBlank {
                    // This fallback uses the raw carrier name, not the code-based display name.
                    listOf(
                        source.first("carrier_name", "hs_name", "airline_name"),
                        source.first("flight_no", "flightNo"),
                        source.first("dep_airport_name", "depAirportName", "from_airport_name").takeIf { it.isNotBlank() }?.let { "$it 出发" }.orEmpty(),
                    ).filter { it.isNotBlank() }.joinToString(" | ")
                },
                timeText = json.first("time", "created_at").ifBlank {
                    // The departure and arrival times are joined only when no time or created_at
                    // value is present. A single non-blank one stands alone.
                    listOf(
                        source.first("dep_time", "depTime", "start_time"),
                        source.first("arr_time", "arrTime", "end_time"),
                    ).filter { it.isNotBlank() }.joinToString(" 至 ")
                },
                stateText = source.first("status_text", "state_desc", "stateDesc").ifBlank { json.first("state_text", "status_text", "state_desc") },
                category = category,
                orderStatus = source.intOrNull("order_status") ?: source.intOrNull("orderState") ?: source.intOrNull("state") ?: json.intOrNull("state") ?: 0,
                depCityName = depCity,
                arrCityName = arrCity,
                depAirportName = source.first("dep_airport_name", "depAirportName", "from_airport_name"),
                arrAirportName = source.first("arr_airport_name", "arrAirportName", "to_airport_name"),
                carrierName = source.first("carrier_name", "hs_name", "airline_name"),
                carrierCode = source.first("carrier_code", "carrierCode", "airline_code"),
                flightNo = source.first("flight_no", "flightNo"),
                depTime = source.first("dep_time", "depTime", "start_time"),
                arrTime = source.first("arr_time", "arrTime", "end_time"),
                totalPrice = source.first("total_price", "totalPrice", "price"),
                amount = source.intOrNull("amount") ?: source.intOrNull("total_amount") ?: source.intOrNull("totalAmount") ?: 0,
                isInternational = source.intOrNull("is_international") ?: 0,
            )
        }
    }
}
