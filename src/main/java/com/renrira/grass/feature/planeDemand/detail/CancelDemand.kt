/*
 * Sends a cancel status change for a demand through the repository and updates the page's state
 * from the RepoResult. Both branches close the cancel confirmation first. On success it then
 * starts loadDemand and shows a confirmation toast, while on error it shows only an error toast.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlinx.coroutines.CoroutineScope

// Cancels the current demand and reloads the page on success.
internal suspend fun cancelDemand(
    repo: PlaneDemandRepository,
    demandState: MutableState<PlaneDemandInfo>,
    showCancelConfirmState: MutableState<Boolean>,
    scope: CoroutineScope,
    loadedState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    demandNo: String,
    quotesState: MutableState<List<PlaneDemandQuote>>,
    ) {
    // The status request uses the demandNo held in demandState, while the reload below uses the
    // demandNo parameter, so the two can differ.
    when (val result = repo.status(demandState.value.demandNo, "cancel")) {
        is RepoResult.Success -> {
            showCancelConfirmState.value = false
            loadDemand(scope, loadedState, loadFailedState, repo, demandNo, demandState, quotesState)
            ToastTopUtil.pop("需求已撤销", true)
        }
        is RepoResult.Error -> {
            showCancelConfirmState.value = false
            ToastTopUtil.pop(result.message.ifBlank { "撤销失败" }, isError = true)
        }
    }
}
