/*
 * Exposes a help record's id as a reusable property reference.
 */
package com.renrira.grass.feature.planeDemand.merchant

import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord

import kotlin.reflect.KProperty1

internal val RecordIdProperty: KProperty1<PlaneDemandHelpRecord, Long> = PlaneDemandHelpRecord::id
