/*
 * Renders the demand hero as a lazy list item, and tapping it sets the shared showDemandInfo flag
 * to true for whatever reads that state.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

import kotlin.Unit

internal class DemandHeroItem(
    private val demand: MutableState<PlaneDemandInfo>,
    private val showDemandInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading demand.value here makes the hero recompose whenever the shared demand state is
        // replaced.
        PlaneDemandDetailHero(demand.value) { showDemandInfo.value = true }
    }
}
