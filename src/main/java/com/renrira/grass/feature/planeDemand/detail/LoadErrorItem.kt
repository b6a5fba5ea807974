/*
 * Shows a load-error entry in a lazy list whose retry action calls loadDemand with the same scope,
 * demand number and shared state holders the screen holds. A retry therefore writes its results
 * into the same loaded, loadFailed, demand and quotes states that the rest of the screen reads.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

internal class LoadErrorItem(
    private val scope: CoroutineScope,
    private val loaded: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val repo: PlaneDemandRepository,
    private val demandNo: String,
    private val demand: MutableState<PlaneDemandInfo>,
    private val quotes: MutableState<List<PlaneDemandQuote>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PlaneDemandDetailLoadError {
            // This runs only when retry is tapped, not during composition, so recomposing the
            // error item starts no load by itself.
            loadDemand(
                scope = scope,
                loaded = loaded,
                loadFailed = loadFailed,
                repo = repo,
                demandNo = demandNo,
                demand = demand,
                quotes = quotes,
            )
        }
    }
}
