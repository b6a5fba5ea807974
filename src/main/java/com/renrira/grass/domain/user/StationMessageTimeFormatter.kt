/*
 * Turns a message timestamp string into a Chinese relative label, judging both the parsed time and
 * today in the Asia/Shanghai zone. `display` first calls `parse`, which tries each input pattern
 * on the trimmed text. It then picks a today, yesterday, month-day or full-date form by comparing
 * calendar dates with `now`.
 */
package com.renrira.grass.domain.user

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

internal object StationMessageTimeFormatter {
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * Each pattern must consume the whole text, so fractional seconds or a zone offset match none
     * of them.
     */
    private val inputFormats = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
    )
    private val time = DateTimeFormatter.ofPattern("HH:mm", Locale.SIMPLIFIED_CHINESE)
    private val monthDayTime = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE)
    private val fullTime = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE)

    /**
     * `now` can be passed in so the calendar-day choice can be checked against a fixed time.
     */
    fun display(value: String, now: ZonedDateTime = ZonedDateTime.now(zone)): String {
        // Text that matches no pattern is shown unchanged rather than failing.
        val parsed = parse(value) ?: return value
        val target = parsed.atZone(zone)
        return when {
            target.toLocalDate() == now.toLocalDate() -> "今天 ${target.format(time)}"
            // Compares calendar days rather than hours, so 23:59 on the previous day still shows
            // as 昨天 23:59.
            target.toLocalDate() == now.toLocalDate().minusDays(1) -> "昨天 ${target.format(time)}"
            // Other dates in the current year, future ones included, drop the year; any other year
            // gets the full form.
            target.year == now.year -> target.format(monthDayTime)
            else -> target.format(fullTime)
        }
    }

    private fun parse(value: String): LocalDateTime? {
        val text = value.trim()
        return inputFormats.firstNotNullOfOrNull { formatter ->
            try {
                LocalDateTime.parse(text, formatter)
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
