/*
 * Stores a JSON payload of cities and airports, plus a history of recent selections, in one
 * private SharedPreferences file. save keeps the raw payload and its version, and load parses it
 * again through parse. remember and history store only cacheKey strings, so history needs the
 * current location list to turn them back into locations.
 */
package com.renrira.grass.data.planeDemand

import android.content.Context
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.planeDemand.DemandLocation
import org.json.JSONArray
import org.json.JSONObject

class DemandLocationCache(context: Context) {
    private val prefs = context.getSharedPreferences("grass_city_airport", Context.MODE_PRIVATE)

    fun getVersion(): String = prefs.getString(KEY_VERSION, "").orEmpty()

    /**
     * Any parse failure yields an empty list, including when nothing has been saved yet.
     */
    fun load(): List<DemandLocation> {
        return runCatching { parse(JSONObject(prefs.getString(KEY_DATA, "").orEmpty())) }.getOrDefault(emptyList())
    }

    fun save(data: JSONObject, locations: List<DemandLocation>) {
        // An empty parse result leaves the earlier payload and version in place.
        if (locations.isEmpty()) {
            return
        }
        // When the payload has no version field, the version already stored is kept.
        prefs.edit()
            .putString(KEY_VERSION, data.optString("version", getVersion()))
            .putString(KEY_DATA, data.toString())
            .apply()
    }

    fun history(locations: List<DemandLocation>): List<DemandLocation> {
        val array = runCatching { JSONArray(prefs.getString(KEY_HISTORY, "[]")) }.getOrDefault(JSONArray())
        // Keys keep their stored order, and mapNotNull drops any key that matches no location in
        // the given list.
        return (0 until array.length()).mapNotNull { index ->
            val key = array.optString(index)
            locations.firstOrNull { it.cacheKey == key }
        }
    }

    fun remember(location: DemandLocation) {
        val current = runCatching { JSONArray(prefs.getString(KEY_HISTORY, "[]")) }.getOrDefault(JSONArray())
        // Newest first; blank and repeated entries of this location are dropped, keeping at most 10.
        val values = buildList {
            add(location.cacheKey)
            for (index in 0 until current.length()) {
                val key = current.optString(index)
                if (key.isNotBlank() && key != location.cacheKey) {
                    add(key)
                }
            }
        }.take(10)
        prefs.edit().putString(KEY_HISTORY, JSONArray(values).toString()).apply()
    }

    fun clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    companion object {
        private const val KEY_VERSION = "version"
        private const val KEY_DATA = "data"
        private const val KEY_HISTORY = "history"

        /**
         * Cities come before airports in the combined list, so when a city and an airport share a
         * cacheKey, distinctBy keeps the city.
         */
        fun parse(data: JSONObject): List<DemandLocation> = (
            data.optJSONArray("cities")?.objects().orEmpty().map(DemandLocation.Companion::city) +
                data.optJSONArray("airports")?.objects().orEmpty().map(DemandLocation.Companion::airport)
            ).distinctBy { it.cacheKey }
    }
}
