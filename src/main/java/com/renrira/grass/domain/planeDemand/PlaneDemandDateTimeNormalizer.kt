/*
 * Reduces any string that starts with a date and an hour:minute time to the fixed form yyyy-MM-dd
 * HH:mm:ss, and drops whatever follows.
 */
@file:JvmName("PlaneDemandFlightTimeCalculatorKt")

package com.renrira.grass.domain.planeDemand

/**
 * Allows T, t, whitespace or a plus sign as the separator. Only the start has to match, so a
 * trailing zone such as +08:00 is ignored.
 */
private val planeDemandDateTimePrefix = Regex("^\\s*(\\d{4}-\\d{2}-\\d{2})(?:[Tt]|\\s+|\\+)(\\d{2}:\\d{2})(?::(\\d{2}))?")

/** 提取开头的日期时间并规范为 yyyy-MM-dd HH:mm:ss，缺少秒时补 00。 */
fun normalizePlaneDemandDateTime(value: String?): String? {
    val match = planeDemandDateTimePrefix.find(value ?: return null) ?: return null
    val date = match.groupValues[1]
    val minute = match.groupValues[2]
    // An unmatched optional group yields "", so a missing seconds field becomes 00.
    val second = match.groupValues[3].ifBlank { "00" }
    return "$date $minute:$second"
}
