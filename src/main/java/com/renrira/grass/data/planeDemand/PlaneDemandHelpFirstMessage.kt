/*
 * Pairs a help item with one help record as an immutable value without behavior.
 */
package com.renrira.grass.data.planeDemand

import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord

data class PlaneDemandHelpFirstMessage(
    val help: PlaneDemandHelp,
    val record: PlaneDemandHelpRecord,
)
