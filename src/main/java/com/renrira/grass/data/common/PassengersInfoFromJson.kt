/*
 * Private helper that turns a JSONObject into PassengerInfo by calling PassengerInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.PassengerInfo
import org.json.JSONObject

private object PassengersInfoFromJson { fun parse(json: JSONObject): PassengerInfo = PassengerInfo.fromJson(json) }
