/*
 * Reads one passenger line of an invoice from JSON, using 0 or an empty string when a reader
 * returns null.
 */
package com.renrira.grass.domain.common

import com.renrira.grass.core.network.doubleOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import org.json.JSONObject

data class InvoicePassengerInfo(
    val id: Long = 0,
    val name: String = "",
    val finalPriceYuan: Double = 0.0,
) {
    companion object {
        fun fromJson(json: JSONObject): InvoicePassengerInfo = InvoicePassengerInfo(
            id = json.longOrNull("id") ?: 0L,
            name = json.stringOrNull("name").orEmpty(),
            finalPriceYuan = json.stringOrNull("final_price")?.toDoubleOrNull()
                ?: json.doubleOrNull("final_price")
                ?: 0.0,
        )
    }
}
