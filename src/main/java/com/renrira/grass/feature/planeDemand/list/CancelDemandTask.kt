/*
 * Asks the repository to set one demand's status to "cancel", then updates the shared list state
 * from the outcome. The constructor takes the demand plus the caller's Compose state that drives
 * the list: cancel target, loaded flag, page index, more-available flag and loading flags. cancel
 * suspends on repo.status, so it must be called from a coroutine. Both outcomes clear
 * cancelTarget, but only success resets and reloads the list.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

import kotlinx.coroutines.CoroutineScope

internal class CancelDemandTask(
    private val repo: PlaneDemandRepository,
    private val demand: PlaneDemandInfo,
    private val cancelTarget: MutableState<PlaneDemandInfo?>,
    private val loaded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val session: SessionStore,
    private val pageSize: Int,
    private val demands: MutableState<List<PlaneDemandInfo>>,
    private val currentPage: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val loadMoreFailed: MutableState<Boolean>,
    private val loadingFirstPage: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
) {
    suspend fun cancel() {
        when (val result = repo.status(demand.demandNo, "cancel")) {
            is RepoResult.Success -> {
                cancelTarget.value = null
                // loaded is set to false before it is handed to load, so load starts from the
                // not-loaded state.
                loaded.value = false
                // Reload the list from the first page
                load(
                    scope = scope,
                    session = session,
                    repo = repo,
                    pageSize = pageSize,
                    loaded = loaded,
                    demands = demands,
                    currentPage = currentPage,
                    hasMore = hasMore,
                    loadMoreFailed = loadMoreFailed,
                    loadingFirstPage = loadingFirstPage,
                    loadingMore = loadingMore,
                    refresh = true,
                )
                ToastTopUtil.pop("需求已撤销", true)
            }

            is RepoResult.Error -> {
                cancelTarget.value = null
                // A blank server message falls back to the fixed failure text, so the error toast
                // is never empty.
                ToastTopUtil.pop(result.message.ifBlank { "撤销失败" }, error = true)
            }
        }
    }
}
