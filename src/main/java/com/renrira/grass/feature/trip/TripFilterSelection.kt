/*
 * Converts integer filter choices into a TripQuery: the state passes through unchanged, the time
 * choice becomes an epoch-second window and the product choice becomes a category list.
 */
package com.renrira.grass.feature.trip

import com.renrira.grass.domain.common.TripQuery
import java.time.LocalDate
import java.time.ZonedDateTime

data class TripFilterSelection(
    val timeOption: Int = 0,
    val state: Int = 0,
    val product: Int = 0,
) {
    fun toQuery(now: ZonedDateTime = ZonedDateTime.now()): TripQuery {
        val (beginTime, endTime) = when {
            // The default choice is a rolling window from one year ago to one hour ahead.
            timeOption == 0 -> Pair(now.minusYears(1).toEpochSecond(), now.plusHours(1).toEpochSecond())
            timeOption in 1..3 -> {
                // Options 1 to 3 each cover one whole calendar year in now's zone: with now in
                // year Y, option 2 spans Jan 1 of Y-2 up to Jan 1 of Y-1.
                val start = LocalDate.of(now.year - timeOption, 1, 1).atStartOfDay(now.zone)
                Pair(start.toEpochSecond(), start.plusYears(1).toEpochSecond())
            }
            else -> {
                // Any other value covers the older range, from twenty years ago up to the start of
                // year Y-3.
                val end = LocalDate.of(now.year - 3, 1, 1).atStartOfDay(now.zone)
                Pair(now.minusYears(20).toEpochSecond(), end.toEpochSecond())
            }
        }

        // Any product value besides 1 and 2 yields an empty list.
        val products = when (product) {
            1 -> listOf(1, 5)
            2 -> listOf(2, 6)
            else -> emptyList()
        }

        return TripQuery(
            state = state,
            tripCategoryList = products,
            timeStart = beginTime,
            timeEnd = endTime,
        )
    }
}
