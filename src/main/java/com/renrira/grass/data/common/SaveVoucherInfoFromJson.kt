/*
 * Private helper that parses a JSONObject into VoucherInfo through VoucherInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.VoucherInfo
import org.json.JSONObject

private object SaveVoucherInfoFromJson { fun parse(json: JSONObject): VoucherInfo = VoucherInfo.fromJson(json) }
