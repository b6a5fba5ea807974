/*
 * One page of station messages, with its page number, limit and whether more follow.
 */
package com.renrira.grass.data.common

import com.renrira.grass.domain.user.StationMessage

data class StationMessagePageResult(
    val messages: List<StationMessage>,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean,
)
