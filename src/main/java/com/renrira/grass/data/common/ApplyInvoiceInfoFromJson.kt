/*
 * Private helper that parses a JSONObject into InvoiceInfo through InvoiceInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.InvoiceInfo
import org.json.JSONObject

private object ApplyInvoiceInfoFromJson { fun parse(json: JSONObject): InvoiceInfo = InvoiceInfo.fromJson(json) }
