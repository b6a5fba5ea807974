/*
 * Pulls newer records one page at a time, but only once the socket version is positive, history is
 * ready and the help id is positive. Each successful page replaces the help and merges its records
 * through the repository, and any error ends the sync.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord

import kotlinx.coroutines.delay

// Fetches records newer than the latest known one, page by page, after the socket (re)connects.
internal suspend fun helpDetailHistorySync(
    repo: PlaneDemandRepository,
    socketConnectionVersion: MutableIntState,
    historyReady: MutableState<Boolean>,
    help: MutableState<PlaneDemandHelp>,
    records: MutableState<List<PlaneDemandHelpRecord>>
) {
    if (socketConnectionVersion.intValue <= 0 || !historyReady.value || help.value.id <= 0L) return
    delay(80)
    // With no record id above zero there is nothing to page from, so it returns without fetching.
    var cursorId = records.value.asSequence().map { it.id }.filter { it > 0L }.maxOrNull() ?: return
    while (true) {
        when (val result = repo.helpDetail(help.value.id, afterId = cursorId)) {
            is RepoResult.Success -> {
                help.value = result.data.help
                records.value = repo.mergeAndCacheHelpRecords(help.value.id, records.value, result.data.records)
                val nextCursor = result.data.records.asSequence().map { it.id }.filter { it > cursorId }.maxOrNull()
                    ?: cursorId
                // Stops when the server reports no more pages or the cursor would not move, so the
                // loop cannot repeat; e.g. cursor 10 with page ids 8 and 15 moves to 15.
                if (!result.data.hasMore || nextCursor <= cursorId) return
                cursorId = nextCursor
            }
            is RepoResult.Error -> return
        }
    }
}
