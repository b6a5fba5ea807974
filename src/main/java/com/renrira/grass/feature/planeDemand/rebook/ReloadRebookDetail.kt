/*
 * Forwards the repository, rebook number and detail state unchanged to reload; confirmRebook calls
 * it after a blank-order warning or a zero-amount confirm.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.runtime.MutableState
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail

internal suspend fun reloadRebookDetail(
    repository: PlaneDemandRepository,
    rebookNo: String,
    detail: MutableState<PlaneDemandRebookFullDetail?>,
) = reload(repository, rebookNo, detail)
