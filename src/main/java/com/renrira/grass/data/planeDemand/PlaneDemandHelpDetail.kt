/*
 * Groups one help request with its chat records and a flag that says whether more records exist.
 */
package com.renrira.grass.data.planeDemand

import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord

data class PlaneDemandHelpDetail(
    val help: PlaneDemandHelp,
    val records: List<PlaneDemandHelpRecord>,
    val hasMore: Boolean
)
