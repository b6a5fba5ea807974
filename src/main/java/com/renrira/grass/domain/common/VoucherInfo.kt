/*
 * Models a party's billing details (header, tax number, company contact and bank data, VAT flag)
 * and converts them to and from an org.json JSONObject. toJson writes the keys that fromJson reads
 * first, so a round trip keeps every field. toRouteArg and fromRouteArg pass that JSON through
 * encode and decode to carry the record as one string.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class VoucherInfo(
    val id: Long = 0,
    val category: Int = 1,
    val header: String = "",
    val taxIdentificationNumber: String = "",
    val address: String = "",
    val phone: String = "",
    val openingBank: String = "",
    val bankAccount: String = "",
    val email: String = "",
    val valueAddedTax: Boolean = false,
) {
    /**
     * Category codes 1 to 3 map to fixed labels; any other value, e.g. 0, gets the "未选择" label.
     */
    val categoryText: String
        get() = when (category) {
            1 -> "企业"
            2 -> "非企业性质单位"
            3 -> "个人"
            else -> "未选择"
        }

    /**
     * Key names differ from property names: taxIdentificationNumber goes out as "number" and
     * address as "company_address", and fromJson reads these keys first.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("category", category)
            .put("header", header)
            .put("number", taxIdentificationNumber)
            .put("value_added_tax", valueAddedTax)
            .put("company_address", address)
            .put("company_phone", phone)
            .put("company_bank", openingBank)
            .put("company_bank_number", bankAccount)
            .put("email", email)
    }

    fun toRouteArg(): String {
        return encode(toJson())
    }

    companion object {
        /**
         * Each text field tries the key toJson writes, then an alternate name, then falls back to
         * an empty string; e.g. {"tax_identification_number":"X"} yields "X". A null id or
         * category falls back to 0 or 1, matching the constructor defaults.
         */
        fun fromJson(json: JSONObject): VoucherInfo {
            return VoucherInfo(
                id = json.longOrNull("id") ?: 0,
                category = json.intOrNull("category") ?: 1,
                header = json.stringOrNull("header") ?: "",
                taxIdentificationNumber = json.stringOrNull("number")
                    ?: json.stringOrNull("tax_identification_number")
                    ?: "",
                address = json.stringOrNull("company_address")
                    ?: json.stringOrNull("address")
                    ?: "",
                phone = json.stringOrNull("company_phone")
                    ?: json.stringOrNull("phone")
                    ?: "",
                openingBank = json.stringOrNull("company_bank")
                    ?: json.stringOrNull("opening_bank")
                    ?: "",
                bankAccount = json.stringOrNull("company_bank_number")
                    ?: json.stringOrNull("bank_account")
                    ?: "",
                email = json.stringOrNull("email") ?: "",
                valueAddedTax = json.optBoolean("value_added_tax", false),
            )
        }

        /**
         * Any exception from decode or parsing is caught and gives a default VoucherInfo, so
         * callers cannot tell malformed input from an empty record.
         */
        fun fromRouteArg(value: String): VoucherInfo {
            return runCatching {
                fromJson(JSONObject(decode(value)))
            }.getOrDefault(VoucherInfo())
        }
    }
}
