/*
 * The two positions a timeline node can take: Departure or Arrival.
 */
package com.renrira.grass.feature.planeDemand.components

internal enum class TimelineNodePosition {
    Departure,
    Arrival,
}
