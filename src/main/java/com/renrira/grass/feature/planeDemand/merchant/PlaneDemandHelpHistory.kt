/*
 * Loads a help conversation's records by showing cached ones first, then fetching pages newer than
 * the newest cached id and merging each into the cache. It writes only to caller-owned states, and
 * historyReady always ends true, whether the fetch succeeds or fails.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord

import kotlinx.coroutines.delay

internal suspend fun loadHelpHistory(
    initial: PlaneDemandHelp,
    repo: PlaneDemandRepository,
    records: MutableState<List<PlaneDemandHelpRecord>>,
    historyReady: MutableState<Boolean>,
    help: MutableState<PlaneDemandHelp>,
    oldestReached: MutableState<Boolean>,
) {
    if (initial.id <= 0L) return
    val cached = repo.cachedHelpRecords(initial.id)
    if (cached.isNotEmpty()) {
        records.value = cached
        historyReady.value = true
    }
    // Waits one frame and then 220 ms, so the cached list can be drawn before the network call
    // starts.
    withFrameNanos {}
    delay(220L)
    var afterId = cached.asSequence().map(PlaneDemandHelpRecord::id).filter { it > 0L }.maxOrNull() ?: 0L
    // With no positive cached id, the fetch starts from the beginning; only then is oldestReached
    // set.
    val fetchedOldest = afterId <= 0L
    var result = repo.helpDetail(initial.id, afterId = afterId)
    while (result is RepoResult.Success) {
        val data = result.data
        help.value = data.help
        records.value = repo.mergeAndCacheHelpRecords(initial.id, records.value, data.records)
        // Cursor advance, for example: with afterId 9, a page holding ids 10 and 12 gives 12; a
        // page holding no id above 9 keeps 9, which stops the loop.
        val nextAfterId = data.records.asSequence().map(PlaneDemandHelpRecord::id).filter { it > afterId }.maxOrNull() ?: afterId
        if (fetchedOldest) {
            oldestReached.value = !data.hasMore
        }
        // A fetch that starts at afterId 0 never pages further, so only one page is loaded in that
        // case.
        val hasNextPage = afterId > 0L && data.hasMore && nextAfterId > afterId
        if (!hasNextPage) {
            break
        }
        afterId = nextAfterId
        result = repo.helpDetail(initial.id, afterId = afterId)
    }

    // A failed fetch is reported only when there was no cache to show.
    if (result is RepoResult.Error && cached.isEmpty()) {
        ToastTopUtil.pop(result.message, isError = true)
    }
    historyReady.value = true
}
