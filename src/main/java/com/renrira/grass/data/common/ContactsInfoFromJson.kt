/*
 * Private helper that parses a JSONObject into ContactInfo through ContactInfo.fromJson.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.ContactInfo
import org.json.JSONObject

private object ContactsInfoFromJson { fun parse(json: JSONObject): ContactInfo = ContactInfo.fromJson(json) }
