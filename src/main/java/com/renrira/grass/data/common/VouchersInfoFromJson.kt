/*
 * Private helper that turns a JSONObject into VoucherInfo by calling VoucherInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.VoucherInfo
import org.json.JSONObject

private object VouchersInfoFromJson { fun parse(json: JSONObject): VoucherInfo = VoucherInfo.fromJson(json) }
