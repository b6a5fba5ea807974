/*
 * Location search hits, split into city and airport lists, both empty by default.
 */
package com.renrira.grass.feature.planeDemand.publish

import com.renrira.grass.domain.planeDemand.DemandLocation

internal data class LocationSearchResult(
    val cities: List<DemandLocation> = emptyList(),
    val airports: List<DemandLocation> = emptyList()
)
