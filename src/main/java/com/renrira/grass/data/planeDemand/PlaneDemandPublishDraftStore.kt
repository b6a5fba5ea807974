/*
 * Keeps one flight-demand publish draft as a single JSON string in private shared preferences and
 * rebuilds it on load. save writes every draft field under fixed keys, with the departure and
 * arrival locations nested as objects. load reads the same keys back and fills each absent key
 * with its own default. Any failure while parsing the stored text yields a fresh default draft
 * instead of an exception.
 */
package com.renrira.grass.data.planeDemand

import android.content.Context

import com.renrira.grass.domain.planeDemand.DemandLocation

import org.json.JSONObject

class PlaneDemandPublishDraftStore(context: Context) {
    private val preferences = context.getSharedPreferences("grass_plane_demand_publish", Context.MODE_PRIVATE)

    fun load(): PlaneDemandPublishDraft {
        return runCatching {
            // Everything inside runCatching is guarded, so a missing or corrupt stored string ends
            // in the getOrDefault fallback below.
            val json = JSONObject(preferences.getString(KEY_DRAFT, "").orEmpty())
            PlaneDemandPublishDraft(
                departure = locationFromJson(json.optJSONObject("departure")) ?: PlaneDemandPublishDraft.defaultDeparture(),
                arrival = locationFromJson(json.optJSONObject("arrival")) ?: PlaneDemandPublishDraft.defaultArrival(),
                departDate = json.optString("depart_date"),
                adultCount = json.optInt("adult_count", 1).coerceAtLeast(1),
                childCount = json.optInt("child_count").coerceAtLeast(0),
                infantCount = json.optInt("infant_count").coerceAtLeast(0),
                cabinType = json.optInt("cabin_type", 1),
                acceptTransfer = json.optBoolean("accept_transfer", true),
                acceptStop = json.optBoolean("accept_stop", true),
                specifiedFlight = json.optBoolean("specified_flight"),
                needInvoice = json.optBoolean("need_invoice"),
                needItinerary = json.optBoolean("need_itinerary"),
                departureTime = json.optString("departure_time", "09:00"),
                arrivalTime = json.optString("arrival_time", "18:00"),
                flightNo = json.optString("flight_no"),
                airline = json.optString("airline"),
                timeStart = json.optString("time_start", "09:00"),
                timeEnd = json.optString("time_end", "18:00")
            )
        }.getOrDefault(PlaneDemandPublishDraft())
    }

    fun save(draft: PlaneDemandPublishDraft) {
        // The key strings here must match those read in load, or the value silently reverts to its
        // default on the next load.
        val json = JSONObject()
            .put("departure", draft.departure.toDraftJson())
            .put("arrival", draft.arrival.toDraftJson())
            .put("depart_date", draft.departDate)
            .put("adult_count", draft.adultCount)
            .put("child_count", draft.childCount)
            .put("infant_count", draft.infantCount)
            .put("cabin_type", draft.cabinType)
            .put("accept_transfer", draft.acceptTransfer)
            .put("accept_stop", draft.acceptStop)
            .put("specified_flight", draft.specifiedFlight)
            .put("need_invoice", draft.needInvoice)
            .put("need_itinerary", draft.needItinerary)
            .put("departure_time", draft.departureTime)
            .put("arrival_time", draft.arrivalTime)
            .put("flight_no", draft.flightNo)
            .put("airline", draft.airline)
            .put("time_start", draft.timeStart)
            .put("time_end", draft.timeEnd)
        // apply commits the change in memory at once and writes it to disk in the background, so a
        // load in the same process sees the new draft.
        preferences.edit().putString(KEY_DRAFT, json.toString()).apply()
    }

    private fun DemandLocation.toDraftJson(): JSONObject {
        return JSONObject()
            .put("name", name)
            .put("code", code)
            .put("city_name", cityName)
            .put("city_code", cityCode)
            .put("international", international)
            .put("airport", airport)
            .put("spelling", spelling)
            .put("country_code", countryCode)
            .put("country", country)
            .put("time_zone", timeZoneOffsetHours)
    }

    private fun locationFromJson(json: JSONObject?): DemandLocation? {
        json ?: return null
        val name = json.optString("name")
        val code = json.optString("code")
        // A location with a blank name or code counts as missing, so load substitutes the default
        // departure or arrival.
        if (name.isBlank() || code.isBlank()) return null
        return DemandLocation(
            name = name,
            code = code,
            cityName = json.optString("city_name", name),
            cityCode = json.optString("city_code", code),
            international = json.optBoolean("international"),
            airport = json.optBoolean("airport"),
            spelling = json.optString("spelling"),
            countryCode = json.optString("country_code"),
            country = json.optString("country"),
            timeZoneOffsetHours = if (json.isNull("time_zone")) null else json.optInt("time_zone")
        )
    }

    private companion object {
        /**
         * Only this one key is used, so each save replaces the whole previous draft.
         */
        const val KEY_DRAFT = "draft"
    }
}
