package com.renrira.grass.feature.planeDemand.components

import androidx.compose.runtime.Composable

/**
 * The notice at the top of an after-sales page, explaining how its flow goes on.
 */
@Composable
internal fun PlaneDemandAfterSalesStatusNotice(ui: PlaneDemandAfterSalesStatusUi) {
    DemandNotice(ui.text)
}
