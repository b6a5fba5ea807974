/*
 * One page of trips, with its page number, limit and whether more follow.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.common.TripInfo

data class TripPageResult(
    val trips: List<TripInfo>,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean,
)
