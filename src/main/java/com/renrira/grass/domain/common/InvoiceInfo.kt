/*
 * Holds one invoice request for an order, keeping the fee as an integer count of fen, and maps it
 * to and from JSON with matching snake_case keys. Getters turn the fee, state and source codes
 * into display text. toRouteArg and fromRouteArg pass the JSON form through encode and decode so a
 * whole invoice can travel as one string argument.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import java.util.Locale
import org.json.JSONObject

data class InvoiceInfo(
    val orderNo: String = "",
    val category: Int = 0,
    val header: String = "",
    val taxIdentificationNumber: String = "",
    val feeFen: Long = 0,
    val address: String = "",
    val phone: String = "",
    val openingBank: String = "",
    val bankAccount: String = "",
    val ps: String = "",
    val email: String = "",
    val state: Int = 0,
    val goodInfo: String = "",
    val source: Int = 0,
    val createdAt: String = "",
    val split: String = "",
) {
    val feeText: String
        get() {
            // The fee is stored in fen, so dividing by 100 gives yuan.
            val yuan = feeFen / 100.0
            // Whole amounts drop the decimals and others keep two, so 1200 fen gives "12" and 1250
            // fen gives "12.50". Locale.US keeps the decimal separator a dot on every device
            // locale.
            return if (yuan % 1.0 == 0.0) yuan.toInt().toString() else String.format(Locale.US, "%.2f", yuan)
        }

    /**
     * Any state code other than 1 to 3, including the default 0, gives an empty string.
     */
    val stateText: String
        get() = when (state) {
            1 -> "待开票"
            2 -> "已开票,待发送"
            3 -> "已发送"
            else -> ""
        }

    /**
     * Only source 2 gets the international label, and every other value, including the default 0,
     * counts as domestic.
     */
    val sourceText: String
        get() = if (source == 2) "国际机票" else "国内机票"

    fun toRouteArg(): String = encode(toJson())

    fun toJson(): JSONObject = JSONObject()
        .put("order_no", orderNo)
        .put("category", category)
        .put("header", header)
        .put("tax_identification_number", taxIdentificationNumber)
        .put("fee", feeFen)
        .put("address", address)
        .put("phone", phone)
        .put("opening_bank", openingBank)
        .put("bank_account", bankAccount)
        .put("ps", ps)
        .put("email", email)
        .put("state", state)
        .put("good_info", goodInfo)
        .put("source", source)
        .put("created_at", createdAt)
        .put("split", split)

    companion object {
        fun fromJson(json: JSONObject): InvoiceInfo = InvoiceInfo(
            orderNo = json.stringOrNull("order_no").orEmpty(),
            category = json.intOrNull("category") ?: 0,
            header = json.stringOrNull("header").orEmpty(),
            taxIdentificationNumber = json.stringOrNull("tax_identification_number").orEmpty(),
            feeFen = json.longOrNull("fee") ?: 0L,
            address = json.stringOrNull("address").orEmpty(),
            phone = json.stringOrNull("phone").orEmpty(),
            openingBank = json.stringOrNull("opening_bank").orEmpty(),
            bankAccount = json.stringOrNull("bank_account").orEmpty(),
            ps = json.stringOrNull("ps").orEmpty(),
            email = json.stringOrNull("email").orEmpty(),
            state = json.intOrNull("state") ?: 0,
            goodInfo = json.stringOrNull("good_info").orEmpty(),
            source = json.intOrNull("source") ?: 0,
            createdAt = json.stringOrNull("created_at").orEmpty(),
            split = json.stringOrNull("split").orEmpty(),
        )

        // Any exception from decode, the JSONObject parse or fromJson is caught and yields a
        // default InvoiceInfo. Callers never see an error, but they also can't tell a bad argument
        // from an empty invoice.
        fun fromRouteArg(value: String): InvoiceInfo = runCatching {
            fromJson(JSONObject(decode(value)))
        }.getOrElse { InvoiceInfo() }
    }
}
