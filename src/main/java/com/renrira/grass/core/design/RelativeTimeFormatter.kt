/*
 * Turns a timestamp string into a short Chinese relative label (just now, minutes or hours ago,
 * yesterday, or a date), judging calendar days in the fixed Asia/Shanghai zone. parse supplies the
 * instant and messageTime picks the label.
 */
package com.renrira.grass.core.design

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object RelativeTimeFormatter {
    private val zone = ZoneId.of("Asia/Shanghai")

    private val inputFormats = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    )

    private val monthDay = DateTimeFormatter.ofPattern("MM-dd")
    private val fullDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun messageTime(value: String, now: Instant = Instant.now()): String {
        // Text that no format accepts is shown as given, trimmed and with T replaced by a space.
        val instant = parse(value) ?: return value.trim().replace("T", " ")
        val diff = Duration.between(instant, now).seconds
        val local = instant.atZone(zone)
        val today = now.atZone(zone)
        return when {
            // A timestamp later than now is shown as a date, as month-day when it falls in the
            // current year.
            diff < 0 -> local.format(if (local.year == today.year) monthDay else fullDate)
            diff < 60 -> "刚刚"
            // A time on the same day that is 125 s old gives 125 / 60 = 2, so 2分钟前, because
            // integer division truncates.
            local.toLocalDate() == today.toLocalDate() && diff < 60 * 60 -> "${diff / 60}分钟前"
            local.toLocalDate() == today.toLocalDate() && diff < 24 * 60 * 60 -> "${diff / 3600}小时前"
            // Reached for a time on the previous calendar day once it is at least a minute old,
            // however few hours have passed.
            local.toLocalDate() == today.toLocalDate().minusDays(1) -> "昨天"
            local.year == today.year -> local.format(monthDay)
            else -> local.format(fullDate)
        }
    }

    private fun parse(value: String): Instant? {
        val text = value.trim()
        if (text.isEmpty()) return null
        // runCatching returns from parse on success, while a parse failure is swallowed so the
        // next form is tried.
        runCatching { return OffsetDateTime.parse(text).toInstant() }
        runCatching { return Instant.parse(text) }
        inputFormats.forEach { formatter ->
            try {
                // Strings without an offset are read as local time in the same fixed zone.
                return LocalDateTime.parse(text, formatter).atZone(zone).toInstant()
            } catch (e: DateTimeParseException) {
                // try the next format
            }
        }
        return null
    }
}
