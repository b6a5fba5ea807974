/*
 * One page of help items, its paging parameters and a more-pages flag.
 */
package com.renrira.grass.data.planeDemand

import com.renrira.grass.domain.planeDemand.PlaneDemandHelp

data class PlaneDemandHelpPageResult(
    val helps: List<PlaneDemandHelp>,
    val page: Int,
    val limit: Int,
    val hasMore: Boolean,
)
