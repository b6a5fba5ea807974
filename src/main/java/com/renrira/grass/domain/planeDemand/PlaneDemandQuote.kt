/*
 * Models one merchant's flight quote for a plane demand. fromJson builds it from a backend JSON
 * object, toRouteArg packs it into a route argument string, and fromRouteArg reads that string
 * back. Stored fields keep raw values. The computed properties rebuild display text for price,
 * stops, times, duration and status on every read. Most of them go through displaySegments, so a
 * quote without segments still shows its top-level flight fields as a single segment. Time checks
 * take now as a parameter, which defaults to the current local time.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * amountValue and totalAmount are nullable so that a missing price differs from a price of zero;
 * quoteStatus defaults to 10, the only status canOrder accepts.
 */
data class PlaneDemandQuote(
    val backendId: Long = 0,
    val quoteNo: String = "",
    val orderNo: String = "",
    val demandId: Long = 0,
    val quoteType: Int = 0,
    val rebookNo: String = "",
    val merchantId: Long = 0,
    val merchantName: String = "",
    val amountValue: Double? = null,
    val totalAmount: Double? = null,
    val adultPriceAmount: Double = 0.0,
    val adultTax: Double = 0.0,
    val adultAirportFee: Double = 0.0,
    val adultFuelFee: Double = 0.0,
    val childPrice: Double = 0.0,
    val childTax: Double = 0.0,
    val childAirportFee: Double = 0.0,
    val childFuelFee: Double = 0.0,
    val infantPrice: Double = 0.0,
    val infantTax: Double = 0.0,
    val infantAirportFee: Double = 0.0,
    val infantFuelFee: Double = 0.0,
    val currency: String = "CNY",
    val transferCount: Int = 0,
    val hasStopValue: Int = 0,
    val departTime: String = "",
    val arriveTime: String = "",
    val durationMinutes: Int = 0,
    val validUntil: String = "",
    val quoteStatus: Int = 10,
    val remark: String = "",
    val airlineName: String = "",
    val flightNo: String = "",
    val depAirport: String = "",
    val arrAirport: String = "",
    val freeBaggage: String = "",
    val handBaggage: String = "",
    val refundChangeRule: String = "",
    val refundRule: String = "以商家报价及航司实际规则为准",
    val changeRule: String = "以商家报价及航司实际规则为准",
    val segments: List<PlaneDemandQuoteSegment> = emptyList(),
) {
    /**
     * Prefers totalAmount, then amountValue. A quote with neither gets Double.MAX_VALUE, so an
     * ascending sort puts it after every priced quote. Example: total null and amount 800.0 give
     * 800.0.
     */
    val sortAmount: Double get() = totalAmount ?: amountValue ?: Double.MAX_VALUE
    /**
     * takeIf runs after the fallback, so a non-null totalAmount of 0.0 yields an empty string and
     * never falls through to amountValue, even if amountValue is 500.0.
     */
    val amount: String get() = (totalAmount ?: amountValue)?.takeIf { it > 0 }?.let {
        money(it, currency)
    }.orEmpty()

    /**
     * With no per-adult price, this shows the overall amount instead.
     */
    val adultPrice: String get() = if (adultPriceAmount > 0) money(adultPriceAmount, currency) else amount
    val totalPrice: String get() = amount
    val hasStop: Boolean get() = hasStopValue == 1 || segments.any { it.stopNodes.isNotEmpty() }

    /**
     * Collects stop nodes from every segment in segmentIndex order.
     */
    val stopoverNodes: List<PlaneDemandRouteNode>
        get() {
            val nodes = displaySegments.flatMap { it.stopNodes }
            if (nodes.isNotEmpty()) return nodes
            // The stop flag without any stop nodes gives one placeholder node, so callers still
            // see one stopover.
            return if (hasStopValue == 1) listOf(PlaneDemandRouteNode("stop")) else emptyList()
        }

    val stopoverDurationText: String
        get() {
            val durations = stopoverNodes.map { it.stayDurationMinutes }
            // One stay of zero or less makes the whole total unknown ("duration to be confirmed")
            // rather than a low sum. Example: stays of 60 and 45 give durationText(105).
            if (durations.isEmpty() || durations.any { it <= 0 }) return "时长待确认"
            return durationText(durations.sum())
        }

    /**
     * Only status 10 can be ordered, which is the default in both the constructor and fromJson.
     */
    val canOrder: Boolean get() = quoteStatus == 10
    /**
     * Codes 20, 30, 40 and 101 mean withdrawn, ordered unpaid, ordered paid and another quote
     * chosen. Every other code, 10 included, shows as valid.
     */
    val statusText: String get() = when (quoteStatus) {
        20 -> "已撤回"
        30 -> "已下单 未支付"
        40 -> "已下单 已支付"
        101 -> "已选择其他报价"
        else -> "有效"
    }

    /**
     * When a tax is present, only the tax is shown. Airport and fuel fees appear only without tax.
     * Example: tax 0, airport fee 50 and fuel 0 give the adult fare followed by " / " and the
     * airport fee item.
     */
    val adultFareText: String get() {
        if (adultPriceAmount <= 0) return ""
        val fare = money(adultPriceAmount, currency)
        if (adultTax > 0) return "成人票价 $fare / 税费 ${money(adultTax, currency)}"
        val fees = buildList {
            if (adultAirportFee > 0) add("机建${money(adultAirportFee, currency)}")
            if (adultFuelFee > 0) add("燃油${money(adultFuelFee, currency)}")
        }
        return if (fees.isEmpty()) "成人票价 $fare" else "成人票价 $fare / ${fees.joinToString("、")}"
    }

    /**
     * This list is never empty, because ifEmpty builds segment 1 from the top-level flight fields.
     * Sorting by segmentIndex makes first and last follow index order rather than JSON order.
     */
    val displaySegments: List<PlaneDemandQuoteSegment>
        get() = segments.ifEmpty {
            listOf(
                PlaneDemandQuoteSegment(
                    segmentIndex = 1,
                    airlineName = airlineName,
                    flightNo = flightNo,
                    depAirportName = depAirport,
                    arrAirportName = arrAirport,
                    depTime = departTime,
                    arrTime = arriveTime,
                    durationMinutes = durationMinutes,
                )
            )
        }.sortedBy { it.segmentIndex }

    val firstSegment: PlaneDemandQuoteSegment? get() = displaySegments.firstOrNull()
    val lastSegment: PlaneDemandQuoteSegment? get() = displaySegments.lastOrNull()
    /**
     * Takes the earliest segment's departure and the latest segment's arrival, so a connecting
     * trip spans all of its legs.
     */
    val depTime: String get() = shortTime(firstSegment?.depTime ?: departTime)
    val arrTime: String get() = shortTime(lastSegment?.arrTime ?: arriveTime)
    /**
     * If the segment's airport text is blank, the top-level airport name is used.
     */
    val depAirportText: String get() = firstSegment?.depAirportText?.ifBlank { depAirport } ?: ""
    val arrAirportText: String get() = lastSegment?.arrAirportText?.ifBlank { arrAirport } ?: ""

    /**
     * Measures from the first segment to the last with diffMinutesTo, so layovers are included. If
     * that gives blank text, it falls back to the stored durationMinutes.
     */
    val duration: String get() {
        val first = firstSegment ?: return durationText(durationMinutes)
        val last = lastSegment ?: first
        return durationText(first.diffMinutesTo(last)).ifBlank {
            durationText(durationMinutes)
        }
    }

    /**
     * Shows the arrival date only when both dates are known and differ, as on an overnight
     * arrival.
     */
    val arrivalDateBadge: String get() {
        val dep = shortDate(firstSegment?.depTime ?: departTime)
        val arr = shortDate(lastSegment?.arrTime ?: arriveTime)
        return arr.takeIf { dep.isNotBlank() && arr.isNotBlank() && dep != arr }.orEmpty()
    }

    /**
     * A blank or unparsable validUntil gives "00:00". Example: 3725 seconds left gives 1 h, 2 min,
     * 5 s, shown as "01:02:05"; 125 seconds gives "02:05", with no hour part.
     */
    fun validText(now: LocalDateTime = LocalDateTime.now()): String {
        val target = parseDateTime(validUntil) ?: return "00:00"
        if (!target.isAfter(now)) return "已过期"
        val seconds = Duration.between(now, target).seconds.coerceAtLeast(0)
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val rest = seconds % 60
        return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, rest) else String.format("%02d:%02d", minutes, rest)
    }

    /**
     * A quote whose validUntil cannot be parsed is never reported as expired.
     */
    fun isExpired(now: LocalDateTime = LocalDateTime.now()): Boolean =
        parseDateTime(validUntil)?.let { !it.isAfter(now) } ?: false

    /**
     * Each segment becomes its airline and flight number joined by a space, and segments with both
     * blank are dropped. Segments are joined with " / ". The top-level and demand values are used
     * only when every segment is blank.
     */
    fun flightText(demand: PlaneDemandInfo? = null): String {
        val values = displaySegments.mapNotNull { seg ->
            listOf(seg.airlineName, seg.flightNo).filter { it.isNotBlank() }.joinToString(" ").ifBlank { null }
        }
        if (values.isNotEmpty()) return values.joinToString(" / ")
        val safeAirline = airlineName.ifBlank { demand?.airline.orEmpty() }
        val safeFlight = flightNo.ifBlank { demand?.flightNo.orEmpty() }
        return listOf(safeAirline, safeFlight).filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * Writes the keys fromJson reads, so fromRouteArg can restore the quote. quote_type and
     * rebook_no are not written and come back as 0 and "". JSONObject.put drops a null amount. The
     * JSON text is passed through encode before it is returned.
     */
    fun toRouteArg(): String = JSONObject().apply {
        put("id", backendId)
        put("quote_no", quoteNo)
        put("order_no", orderNo)
        put("demand_id", demandId)
        put("merchant_id", merchantId)
        put("merchant_name", merchantName)
        put("amount", amountValue)
        put("total_amount", totalAmount)
        put("adult_price", adultPriceAmount)
        put("adult_tax", adultTax)
        put("adult_airport_fee", adultAirportFee)
        put("adult_fuel_fee", adultFuelFee)
        put("child_price", childPrice)
        put("child_tax", childTax)
        put("child_airport_fee", childAirportFee)
        put("child_fuel_fee", childFuelFee)
        put("infant_price", infantPrice)
        put("infant_tax", infantTax)
        put("infant_airport_fee", infantAirportFee)
        put("infant_fuel_fee", infantFuelFee)
        put("currency", currency)
        put("transfer_count", transferCount)
        put("has_stop", hasStopValue)
        put("depart_time", departTime)
        put("arrive_time", arriveTime)
        put("duration_minutes", durationMinutes)
        put("valid_until", validUntil)
        put("status", quoteStatus)
        put("airline", airlineName)
        put("flight_no", flightNo)
        put("dep_airport", depAirport)
        put("arr_airport", arrAirport)
        put("free_baggage", freeBaggage)
        put("hand_baggage", handBaggage)
        put("refund_change_rule", refundChangeRule)
        put("refund_rule", refundRule)
        put("change_rule", changeRule)
        put("remark", remark)
        // Segments are written with toJson and parsed back by parseSegments in fromJson.
        put("segments", JSONArray(segments.map { it.toJson() }))
    }.toString().let(::encode)

    companion object {
        // A missing number becomes 0 and a missing string becomes "". A missing status becomes 10,
        // which leaves the quote orderable. For paired keys such as depart_time and dep_time, a
        // non-null value under the first key wins, even an empty one.
        fun fromJson(json: JSONObject): PlaneDemandQuote {
            val segments = parseSegments(json)
            return PlaneDemandQuote(
                backendId = json.longOrNull("id") ?: 0,
                quoteNo = json.stringOrNull("quote_no").orEmpty(),
                orderNo = json.stringOrNull("order_no").orEmpty(),
                demandId = json.longOrNull("demand_id") ?: 0,
                quoteType = json.intOrNull("quote_type") ?: 0,
                rebookNo = json.stringOrNull("rebook_no").orEmpty(),
                merchantId = json.longOrNull("merchant_id") ?: 0,
                merchantName = json.stringOrNull("merchant_name").orEmpty(),
                amountValue = json.doubleOrNull("amount"),
                totalAmount = json.doubleOrNull("total_amount"),
                adultPriceAmount = json.doubleOrNull("adult_price") ?: 0.0,
                adultTax = json.doubleOrNull("adult_tax") ?: 0.0,
                adultAirportFee = json.doubleOrNull("adult_airport_fee") ?: 0.0,
                adultFuelFee = json.doubleOrNull("adult_fuel_fee") ?: 0.0,
                childPrice = json.doubleOrNull("child_price") ?: 0.0,
                childTax = json.doubleOrNull("child_tax") ?: 0.0,
                childAirportFee = json.doubleOrNull("child_airport_fee") ?: 0.0,
                childFuelFee = json.doubleOrNull("child_fuel_fee") ?: 0.0,
                infantPrice = json.doubleOrNull("infant_price") ?: 0.0,
                infantTax = json.doubleOrNull("infant_tax") ?: 0.0,
                infantAirportFee = json.doubleOrNull("infant_airport_fee") ?: 0.0,
                infantFuelFee = json.doubleOrNull("infant_fuel_fee") ?: 0.0,
                currency = json.stringOrNull("currency") ?: "CNY",
                transferCount = json.intOrNull("transfer_count") ?: 0,
                hasStopValue = json.intOrNull("has_stop") ?: 0,
                departTime = json.stringOrNull("depart_time") ?: json.stringOrNull("dep_time").orEmpty(),
                arriveTime = json.stringOrNull("arrive_time") ?: json.stringOrNull("arr_time").orEmpty(),
                durationMinutes = json.intOrNull("duration_minutes") ?: 0,
                validUntil = json.stringOrNull("valid_until").orEmpty(),
                quoteStatus = json.intOrNull("status") ?: json.intOrNull("quote_status") ?: 10,
                remark = json.stringOrNull("remark").orEmpty(),
                airlineName = json.stringOrNull("airline") ?: json.stringOrNull("airline_name").orEmpty(),
                flightNo = json.stringOrNull("flight_no").orEmpty(),
                depAirport = json.stringOrNull("dep_airport").orEmpty(),
                arrAirport = json.stringOrNull("arr_airport").orEmpty(),
                freeBaggage = json.stringOrNull("free_baggage").orEmpty(),
                handBaggage = json.stringOrNull("hand_baggage").orEmpty(),
                refundChangeRule = json.stringOrNull("refund_change_rule").orEmpty(),
                refundRule = firstNotEmpty(
                    json.stringOrNull("refund_rule"),
                    json.stringOrNull("refund_change_rule"),
                    json.stringOrNull("remark"),
                    "以商家报价及航司实际规则为准",
                ),
                changeRule = firstNotEmpty(
                    json.stringOrNull("change_rule"),
                    json.stringOrNull("refund_change_rule"),
                    json.stringOrNull("remark"),
                    "以商家报价及航司实际规则为准",
                ),
                segments = segments,
            )
        }

        // Any failure while decoding or parsing gives a default quote with status 10 instead of
        // throwing.
        fun fromRouteArg(value: String): PlaneDemandQuote = runCatching { fromJson(routeJson(value)) }.getOrDefault(PlaneDemandQuote())
    }
}
