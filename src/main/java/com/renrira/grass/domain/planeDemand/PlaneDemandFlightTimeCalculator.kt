/*
 * Computes a flight's length in minutes by turning each local time into an instant, using a UTC
 * offset looked up for its city or airport. updateLocations fills the offset tables. Until it
 * runs, and for any unknown code, the offset is +8.
 */
package com.renrira.grass.domain.planeDemand

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object PlaneDemandFlightTimeCalculator {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
    private const val DefaultOffsetHours = 8

    private data class LocationSnapshot(
        val cityOffsets: Map<String, Int> = emptyMap(),
        val airportOffsets: Map<String, Int> = emptyMap(),
        val airportCities: Map<String, String> = emptyMap(),
    )

    /**
     * Marked volatile so that a snapshot swapped in by updateLocations is seen by other threads.
     * offsetHours reads it once so that all its lookups use one consistent table.
     */
    @Volatile
    private var locations: LocationSnapshot = LocationSnapshot()

    /** 根据位置列表重建城市/机场时区缓存 */
    fun updateLocations(values: List<DemandLocation>) {
        val cityOffsets = mutableMapOf<String, Int>()
        val airportOffsets = mutableMapOf<String, Int>()
        val airportCities = mutableMapOf<String, String>()
        values.forEach { location ->
            val code = normalizeCode(location.code)
            if (code.isEmpty()) return@forEach
            // An airport records its parent city and its own offset, and every other entry counts
            // as a city. A later entry with a repeated code overwrites the earlier one.
            if (location.airport) {
                normalizeCode(location.cityCode)
                    .takeIf { it.isNotEmpty() }
                    ?.let { airportCities[code] = it }
                location.timeZoneOffsetHours?.let { airportOffsets[code] = it }
            } else {
                location.timeZoneOffsetHours?.let { cityOffsets[code] = it }
            }
        }
        locations = LocationSnapshot(
            cityOffsets = cityOffsets.toMap(),
            airportOffsets = airportOffsets.toMap(),
            airportCities = airportCities.toMap(),
        )
    }

    fun durationMinutes(
        departureTime: String,
        arrivalTime: String,
        departureCityCode: String,
        departureAirportCode: String,
        arrivalCityCode: String,
        arrivalAirportCode: String,
    ): Int {
        val departure = localInstant(
            dateTime = departureTime,
            offsetHours = offsetHours(departureCityCode, departureAirportCode),
        ) ?: return 0
        val arrival = localInstant(
            dateTime = arrivalTime,
            offsetHours = offsetHours(arrivalCityCode, arrivalAirportCode),
        ) ?: return 0
        // If either time fails to parse, the result is 0, and an arrival before the departure is
        // clamped to 0. For example, 10:00 at +8 and 12:30 at +9 become 02:00Z and 03:30Z, which
        // gives 90.
        return Duration.between(departure, arrival)
            .toMinutes()
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()
    }

    internal fun offsetHours(cityCode: String, airportCode: String): Int {
        val snapshot = locations
        val normalizedCityCode = normalizeCode(cityCode)
        val normalizedAirportCode = normalizeCode(airportCode)

        // Tries the city code first, then the airport code as a city, then the airport's own
        // offset, and last the airport's parent city.
        snapshot.cityOffsets[normalizedCityCode]?.let { return it }
        snapshot.cityOffsets[normalizedAirportCode]?.let { return it }
        snapshot.airportOffsets[normalizedAirportCode]?.let { return it }
        snapshot.airportCities[normalizedAirportCode]?.let { relatedCityCode ->
            snapshot.cityOffsets[relatedCityCode]?.let { return it }
        }
        return DefaultOffsetHours
    }

    private fun localInstant(dateTime: String, offsetHours: Int): Instant? {
        val text = normalizePlaneDemandDateTime(dateTime) ?: return null
        return runCatching {
            // Seconds are truncated, so the count is in whole minutes. A parse failure, or an
            // offset outside what ZoneOffset.ofHours accepts, gives null.
            LocalDateTime.parse(text, formatter)
                .truncatedTo(ChronoUnit.MINUTES)
                .toInstant(ZoneOffset.ofHours(offsetHours))
        }.getOrNull()
    }

    private fun normalizeCode(value: String): String = value.trim().uppercase(Locale.US)
}
