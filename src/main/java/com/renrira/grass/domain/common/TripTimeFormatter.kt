/*
 * Turns trip departure and arrival strings into display text. Both format and formatMonthDay go
 * through parse, which tries an offset timestamp first, then each local pattern in turn, and
 * returns null when none fits.
 */
package com.renrira.grass.domain.common

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object TripTimeFormatter {
    private val inputFormats = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA),
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
    )

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)
    private val weekNames = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * With a parsed departure, the result is date(weekday) HH:mm. The separator is then followed
     * by the arrival time if it falls on the same day, or only the arrival date otherwise. An
     * unparseable arrival drops that part.
     */
    fun format(depTime: String, arrTime: String, fallback: String = ""): String {
        val dep = parse(depTime)
        // When departure can't be parsed, the non-blank raw strings are joined with the separator;
        // fallback is used only if both are blank.
        if (dep == null) return listOf(depTime, arrTime).filter { it.isNotBlank() }.joinToString(" 至 ").ifBlank { fallback }
        val arr = parse(arrTime)
        val datePart = dep.format(dateFormat)
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes
        // weekNames from 0.
        val weekName = weekNames[dep.dayOfWeek.value - 1]
        val depPart = "$datePart($weekName) ${dep.format(timeFormat)}"
        if (arr == null) return depPart
        val arrivalPart = if (dep.toLocalDate() == arr.toLocalDate()) {
            arr.format(timeFormat)
        } else {
            arr.format(dateFormat)
        }
        return "$depPart 至 $arrivalPart"
    }

    fun formatMonthDay(value: String): String {
        val parsed = parse(value) ?: return ""
        return parsed.format(DateTimeFormatter.ofPattern("MM-dd", Locale.CHINA))
    }

    private fun parse(value: String): LocalDateTime? {
        val text = value.trim()
        if (text.isBlank()) return null
        // Offset timestamps first, then the known local patterns in order.
        runCatching {
            // Spaces become T so that space-separated offset values parse. The return exits parse
            // directly, while an exception falls through to the patterns.
            return OffsetDateTime.parse(text.replace(' ', 'T')).toLocalDateTime()
        }
        for (format in inputFormats) {
            runCatching { return LocalDateTime.parse(text, format) }
        }
        return null
    }
}
