/*
 * A flight demand record for a plane-ticket request, with derived display strings built from its
 * raw fields. fromJson fills it from a backend JSONObject, replacing each null helper result with
 * the same default the constructor uses. toRouteArg serialises most fields back into a JSON string
 * and passes it through encode, and fromRouteArg reverses that through routeJson and fromJson. A
 * failed parse in fromRouteArg yields an all-default instance rather than an exception. Every
 * computed property is a getter, so it is recomputed from the current fields on each read.
 */
package com.renrira.grass.domain.planeDemand

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

/**
 * Integer flags such as specifiedFlight, needInvoice and isInternational use 1 for yes, as
 * specifiedFlightEnabled shows. cabinType defaults to 1 and passengerCertType to 3, in both the
 * constructor and fromJson. maxTransferCount and maxStopCount are the only nullable fields, so
 * "not given" stays distinct from 0.
 */
data class PlaneDemandInfo(
    val backendId: Long = 0,
    val demandNo: String = "",
    val userId: Long = 0,
    val depCityCode: String = "",
    val depCityName: String = "",
    val depAirportCode: String = "",
    val depAirportName: String = "",
    val arrCityCode: String = "",
    val arrCityName: String = "",
    val arrAirportCode: String = "",
    val arrAirportName: String = "",
    val departDate: String = "",
    val adultCount: Int = 0,
    val childCount: Int = 0,
    val infantCount: Int = 0,
    val cabinType: Int = 1,
    val passengerCertType: Int = 3,
    val isInternational: Int = 0,
    val needInvoice: Int = 0,
    val needItinerary: Int = 0,
    val maxTransferCount: Int? = null,
    val maxStopCount: Int? = null,
    val specifiedFlight: Int = 0,
    val timeStart: String = "",
    val timeEnd: String = "",
    val specifiedDepTime: String = "",
    val specifiedArrTime: String = "",
    val specifiedFlightNo: String = "",
    val specifiedAirline: String = "",
    val statusValue: Int = 0,
    val acceptedQuoteId: Long = 0,
    val orderNo: String = "",
    val orderAmount: Double = 0.0,
    val lowestQuoteAmount: Double = 0.0,
    val cancelReason: String = "",
    val expiredAt: String = "",
    val reopenedFromId: Long = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val canceledAt: String = "",
    val amountText: String = "",
    val statusTextValue: String = "",
    val quoteValidUntil: String = "",
    val adultPriceValue: Double = 0.0,
    val adultTaxValue: Double = 0.0,
    val adultAirportFeeValue: Double = 0.0,
    val adultFuelFeeValue: Double = 0.0
) {
    // Falls back from city name to airport name to city code; if all three are blank the result is
    // an empty string, and routeText then shows just " - " for that side.
    val depName: String
        get() = depCityName.ifBlank { depAirportName.ifBlank { depCityCode } }

    val arrName: String
        get() = arrCityName.ifBlank { arrAirportName.ifBlank { arrCityCode } }

    val routeText: String
        get() = "$depName - $arrName"

    val specifiedFlightEnabled: Boolean
        get() = specifiedFlight == 1

    // take(10) keeps the first ten characters, so a date followed by a time drops the time, and a
    // shorter string comes back unchanged.
    val dateText: String
        get() = departDate.take(10)

    val depTime: String
        get() = specifiedDepTime

    val arrTime: String
        get() = specifiedArrTime

    val flightNo: String
        get() = specifiedFlightNo

    val airline: String
        get() = specifiedAirline

    val timeRange: String
        get() {
            // Both ends blank gives the single word for unlimited; one blank end is filled
            // separately, so timeStart "08:00" with timeEnd "" yields "08:00-不限".
            if (timeStart.isBlank() && timeEnd.isBlank()) return "不限"
            return "${timeStart.ifBlank { "不限" }}-${timeEnd.ifBlank { "不限" }}"
        }

    // Only cabinType 2 maps to business/first, and any other value, including 0 or 3, reads as
    // economy.
    val cabinText: String
        get() = if (cabinType == 2) "商务/头等" else "经济舱"

    // A null limit counts as 0, so transfer is accepted only for a positive count; acceptStop
    // below follows the same rule.
    val acceptTransfer: Boolean
        get() = (maxTransferCount ?: 0) > 0

    val acceptStop: Boolean
        get() = (maxStopCount ?: 0) > 0

    // Null gives an empty string, 99 or more reads as unlimited, and any other value is printed as
    // given, so 2 becomes "最多中转2次" and 0 becomes "最多中转0次".
    val transferLimitText: String
        get() = maxTransferCount?.let {
            if (it >= 99) "中转不限" else "最多中转${it}次"
        }.orEmpty()

    val stopLimitText: String
        get() = maxStopCount?.let {
            if (it >= 99) "临停不限" else "最多临停${it}次"
        }.orEmpty()

    // A non-blank server-supplied amount string wins; otherwise lowestQuoteAmount is formatted by
    // money, even when it is 0.0.
    val amount: String
        get() = amountText.ifBlank { money(lowestQuoteAmount) }

    val adultFareText: String
        get() {
            // With no positive adult price nothing is shown, whatever the tax and fee values are.
            if (adultPriceValue <= 0) return ""
            val price = money(adultPriceValue)
            // A positive tax replaces the fee breakdown entirely, so the airport and fuel fees are
            // not shown when tax is above zero.
            if (adultTaxValue > 0) return "成人票价 $price / 税费 ${money(adultTaxValue)}"
            val parts = mutableListOf<String>()
            if (adultAirportFeeValue > 0) parts.add("机建${money(adultAirportFeeValue)}")
            if (adultFuelFeeValue > 0) parts.add("燃油${money(adultFuelFeeValue)}")
            // Fees are joined with "、" after the price; with price 500, tax 0, airport fee 50 and
            // fuel fee 0 only the airport fee part is appended.
            return if (parts.isEmpty()) "成人票价 $price" else "成人票价 $price / ${parts.joinToString("、")}"
        }

    // Checks run top to bottom, so their order sets the priority of each source.
    val statusText: String
        get() = when {
            // Statuses 40 and 100 always show as paid, ahead of any server status text; every
            // other code defers to a non-blank statusTextValue first, and an unknown code with
            // blank text gives "".
            statusValue == 40 || statusValue == 100 -> "已支付"
            statusTextValue.isNotBlank() -> statusTextValue
            statusValue == 10 -> "待报价"
            statusValue == 20 -> "报价中"
            statusValue == 30 -> "待支付"
            statusValue == 50 -> "已撤销"
            statusValue == 60 -> "已过期"
            statusValue == 70 -> "已关闭"
            else -> ""
        }

    val passengerText: String
        get() {
            val parts = mutableListOf<String>()
            // The adult part is always present and clamped at zero, while child and infant parts
            // appear only when positive, so adultCount -1 with childCount 1 gives "0成人 1儿童".
            parts.add("${adultCount.coerceAtLeast(0)}成人")
            if (childCount > 0) parts.add("${childCount}儿童")
            if (infantCount > 0) parts.add("${infantCount}婴儿")
            return parts.joinToString(" ")
        }

    // The keys match the ones fromJson reads, except for cancel_reason, expired_at,
    // reopened_from_id, created_at, updated_at and canceled_at. Those six fields are not written,
    // so after a round trip through fromRouteArg they come back as their defaults.
    fun toRouteArg(): String {
        return JSONObject().apply {
            put("id", backendId)
            put("demand_no", demandNo)
            put("user_id", userId)
            put("dep_city_code", depCityCode)
            put("dep_city_name", depCityName)
            put("dep_airport_code", depAirportCode)
            put("dep_airport_name", depAirportName)
            put("arr_city_code", arrCityCode)
            put("arr_city_name", arrCityName)
            put("arr_airport_code", arrAirportCode)
            put("arr_airport_name", arrAirportName)
            put("depart_date", departDate)
            put("adult_count", adultCount)
            put("child_count", childCount)
            put("infant_count", infantCount)
            put("cabin_type", cabinType)
            put("passenger_cert_type", passengerCertType)
            put("is_international", isInternational)
            put("need_invoice", needInvoice)
            put("need_itinerary", needItinerary)
            // With org.json, putting a null value removes the key. A null limit is therefore left
            // out of the output rather than written as JSON null.
            put("max_transfer_count", maxTransferCount)
            put("max_stop_count", maxStopCount)
            put("specified_flight", specifiedFlight)
            put("time_start", timeStart)
            put("time_end", timeEnd)
            put("specified_dep_time", specifiedDepTime)
            put("specified_arr_time", specifiedArrTime)
            put("specified_flight_no", specifiedFlightNo)
            put("specified_airline", specifiedAirline)
            put("status", statusValue)
            put("accepted_quote_id", acceptedQuoteId)
            put("order_no", orderNo)
            put("order_amount", orderAmount)
            put("lowest_quote_amount", lowestQuoteAmount)
            put("amount", amountText)
            put("status_text", statusTextValue)
            put("quote_valid_until", quoteValidUntil)
            put("adult_price", adultPriceValue)
            put("adult_tax", adultTaxValue)
            put("adult_airport_fee", adultAirportFeeValue)
            put("adult_fuel_fee", adultFuelFeeValue)
        }.toString().let(::encode)
    }

    companion object {
        /**
         * Each key is read through the nullable helpers, and every non-nullable field falls back
         * to the constructor's default. The two limit counts keep null, so missing keys give the
         * same object as PlaneDemandInfo().
         */
        fun fromJson(json: JSONObject): PlaneDemandInfo {
            return PlaneDemandInfo(
                backendId = json.longOrNull("id") ?: 0,
                demandNo = json.stringOrNull("demand_no").orEmpty(),
                userId = json.longOrNull("user_id") ?: 0,
                depCityCode = json.stringOrNull("dep_city_code").orEmpty(),
                depCityName = json.stringOrNull("dep_city_name").orEmpty(),
                depAirportCode = json.stringOrNull("dep_airport_code").orEmpty(),
                depAirportName = json.stringOrNull("dep_airport_name").orEmpty(),
                arrCityCode = json.stringOrNull("arr_city_code").orEmpty(),
                arrCityName = json.stringOrNull("arr_city_name").orEmpty(),
                arrAirportCode = json.stringOrNull("arr_airport_code").orEmpty(),
                arrAirportName = json.stringOrNull("arr_airport_name").orEmpty(),
                departDate = json.stringOrNull("depart_date").orEmpty(),
                adultCount = json.intOrNull("adult_count") ?: 0,
                childCount = json.intOrNull("child_count") ?: 0,
                infantCount = json.intOrNull("infant_count") ?: 0,
                cabinType = json.intOrNull("cabin_type") ?: 1,
                passengerCertType = json.intOrNull("passenger_cert_type") ?: 3,
                isInternational = json.intOrNull("is_international") ?: 0,
                needInvoice = json.intOrNull("need_invoice") ?: 0,
                needItinerary = json.intOrNull("need_itinerary") ?: 0,
                maxTransferCount = json.intOrNull("max_transfer_count"),
                maxStopCount = json.intOrNull("max_stop_count"),
                specifiedFlight = json.intOrNull("specified_flight") ?: 0,
                timeStart = json.stringOrNull("time_start").orEmpty(),
                timeEnd = json.stringOrNull("time_end").orEmpty(),
                specifiedDepTime = json.stringOrNull("specified_dep_time").orEmpty(),
                specifiedArrTime = json.stringOrNull("specified_arr_time").orEmpty(),
                specifiedFlightNo = json.stringOrNull("specified_flight_no").orEmpty(),
                specifiedAirline = json.stringOrNull("specified_airline").orEmpty(),
                statusValue = json.intOrNull("status") ?: 0,
                acceptedQuoteId = json.longOrNull("accepted_quote_id") ?: 0,
                orderNo = json.stringOrNull("order_no").orEmpty(),
                orderAmount = json.doubleOrNull("order_amount") ?: 0.0,
                lowestQuoteAmount = json.doubleOrNull("lowest_quote_amount") ?: 0.0,
                cancelReason = json.stringOrNull("cancel_reason").orEmpty(),
                expiredAt = json.stringOrNull("expired_at").orEmpty(),
                reopenedFromId = json.longOrNull("reopened_from_id") ?: 0,
                createdAt = json.stringOrNull("created_at").orEmpty(),
                updatedAt = json.stringOrNull("updated_at").orEmpty(),
                canceledAt = json.stringOrNull("canceled_at").orEmpty(),
                amountText = json.stringOrNull("amount").orEmpty(),
                statusTextValue = json.stringOrNull("status_text").orEmpty(),
                quoteValidUntil = json.stringOrNull("quote_valid_until").orEmpty(),
                adultPriceValue = json.doubleOrNull("adult_price") ?: 0.0,
                adultTaxValue = json.doubleOrNull("adult_tax") ?: 0.0,
                adultAirportFeeValue = json.doubleOrNull("adult_airport_fee") ?: 0.0,
                adultFuelFeeValue = json.doubleOrNull("adult_fuel_fee") ?: 0.0
            )
        }

        /**
         * runCatching covers both routeJson and fromJson. Any exception from either one therefore
         * produces a blank PlaneDemandInfo(), with backendId 0 and statusValue 0.
         */
        fun fromRouteArg(value: String): PlaneDemandInfo {
            return runCatching { fromJson(routeJson(value)) }.getOrDefault(PlaneDemandInfo())
        }
    }
}
