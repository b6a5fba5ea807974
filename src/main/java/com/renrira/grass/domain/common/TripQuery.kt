/*
 * Bundles trip filter values, each defaulting to zero or empty.
 */
package com.renrira.grass.domain.common

data class TripQuery(
    val state: Int = 0,
    val tripCategory: Int = 0,
    val tripCategoryList: List<Int> = emptyList(),
    val timeStart: Long = 0,
    val timeEnd: Long = 0,
)
