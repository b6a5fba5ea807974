/*
 * Private helper that turns a JSONObject into ContactInfo by calling ContactInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.ContactInfo
import org.json.JSONObject

private object DefaultContactInfoFromJson { fun parse(json: JSONObject): ContactInfo = ContactInfo.fromJson(json) }
