/*
 * Private helper that turns a JSONObject into InvoiceInfo by calling InvoiceInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.InvoiceInfo
import org.json.JSONObject

private object InvoiceDetailInfoFromJson { fun parse(json: JSONObject): InvoiceInfo = InvoiceInfo.fromJson(json) }
