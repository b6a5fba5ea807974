/*
 * Binds reloadDemand to one demand number and the shared state holders as a suspending no-argument
 * function, which can be invoked later without passing those arguments.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlin.Unit

private class ReloadFunctionRef(
    private val repo: PlaneDemandRepository,
    private val demandNo: String,
    private val demand: MutableState<PlaneDemandInfo>,
    private val quotes: MutableState<List<PlaneDemandQuote>>,
    private val loaded: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // loaded and loadFailed share a type, so swapping them in this positional call would still
        // compile.
        reloadDemand(repo, demandNo, demand, quotes, loaded, loadFailed)
    }
}
