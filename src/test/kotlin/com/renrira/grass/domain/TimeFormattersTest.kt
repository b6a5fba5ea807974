/*
 * Tests two time formatters. The flight-duration calculator works out minutes between two local
 * times using each end's UTC offset, taken from the location list it is given. The station-message
 * formatter labels a timestamp relative to a fixed now.
 */
package com.renrira.grass.domain

import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.domain.planeDemand.PlaneDemandFlightTimeCalculator
import com.renrira.grass.domain.user.StationMessageTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class TimeFormattersTest {
    /**
     * 10:00 at UTC+8 is 02:00 UTC and 14:00 at UTC+9 is 05:00 UTC, so the answer is 180; the
     * departure's 59 seconds do not count, otherwise it would be 179.
     */
    @Test
    fun flightMinutesUseEachEndsOffset() {
        // updateLocations sets state shared by the calculator, so the calls below read this list;
        // the airport entry has no offset of its own and names the city entry that has offset 9.
        PlaneDemandFlightTimeCalculator.updateLocations(
            listOf(
                DemandLocation("东京", "TYO", "东京", "TYO", international = true, airport = false, timeZoneOffsetHours = 9),
                DemandLocation("成田", "NRT", "东京", "TYO", international = true, airport = true),
            ),
        )
        // 10:00 in Shanghai (UTC+8) to 14:00 at Narita, whose city is UTC+9: three hours
        assertEquals(180, PlaneDemandFlightTimeCalculator.durationMinutes("2026-01-01 10:00:59", "2026-01-01 14:00:00", "SHA", "PVG", "", "NRT"))
        // arrival before departure and unreadable times count as 0
        assertEquals(0, PlaneDemandFlightTimeCalculator.durationMinutes("2026-01-01 10:00:00", "2026-01-01 09:00:00", "SHA", "", "SHA", ""))
        assertEquals(0, PlaneDemandFlightTimeCalculator.durationMinutes("soon", "2026-01-01 09:00:00", "SHA", "", "SHA", ""))
    }

    @Test
    fun stationMessageTimeByDay() {
        // Now is 09:00 on 10 May in Shanghai, so 10 May counts as today and 9 May as yesterday; an
        // earlier 2026 date drops its year, and a 2025 date keeps it.
        val now = ZonedDateTime.of(2026, 5, 10, 9, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
        assertEquals("今天 08:05", StationMessageTimeFormatter.display("2026-05-10 08:05:30", now))
        // The T separator and a time without seconds are read too.
        assertEquals("昨天 23:00", StationMessageTimeFormatter.display("2026-05-09T23:00", now))
        assertEquals("1月2日 03:04", StationMessageTimeFormatter.display("2026-01-02 03:04", now))
        assertEquals("2025年12月31日 10:00", StationMessageTimeFormatter.display("2025-12-31 10:00:00", now))
        // Text that is not a time comes back unchanged.
        assertEquals("刚刚", StationMessageTimeFormatter.display("刚刚", now))
    }
}
