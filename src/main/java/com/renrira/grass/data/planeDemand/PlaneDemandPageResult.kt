/*
 * One page of demand items, its paging parameters and a more-pages flag.
 */
package com.renrira.grass.data.planeDemand

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

data class PlaneDemandPageResult(
    val demands: List<PlaneDemandInfo>,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean,
)
