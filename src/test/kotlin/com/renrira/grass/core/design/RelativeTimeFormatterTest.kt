/*
 * Pins RelativeTimeFormatter.messageTime against a fixed instant in Asia/Shanghai. The inputs
 * cover space- and T-separated local times, a UTC Z time, omitted seconds, past spans from seconds
 * to years, and future values.
 */
package com.renrira.grass.core.design

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class RelativeTimeFormatterTest {
    private fun at(value: String, hour: Int = 0, minute: Int = 30) = RelativeTimeFormatter.messageTime(
        value,
        ZonedDateTime.of(2026, 5, 10, hour, minute, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant(),
    )

    @Test
    fun messageTimeBranches() {
        assertEquals("刚刚", at("2026-05-10 00:29:30"))
        assertEquals("2分钟前", at("2026-05-10T00:27:30"))
        // The Z time is read as UTC and shifted eight hours into Shanghai, which lands three
        // minutes before now.
        assertEquals("3分钟前", at("2026-05-09T16:27:00Z"))
        assertEquals("12小时前", at("2026-05-10 00:30", hour = 12))
        // 20 minutes ago but across midnight in Shanghai: yesterday, not minutes
        assertEquals("昨天", at("2026-05-09 23:50"))
        assertEquals("05-08", at("2026-05-08 23:00:00"))
        assertEquals("2025-12-31", at("2025-12-31 10:00"))
        // future times show a date only
        assertEquals("05-11", at("2026-05-11 08:00"))
        assertEquals("2027-01-01", at("2027-01-01 08:00"))
        // Surrounding spaces are trimmed and the T becomes a space, so this non-date text passes
        // through with its time kept.
        assertEquals("明天 08:00", at(" 明天T08:00 "))
    }
}
