/*
 * Renders the merchant conversation list as one lazy column. The empty state appears only when a
 * load has finished and no rows came back. Each help then gets a row in the given order. At most
 * one footer follows, either a retry footer or a no-more footer, and these shared footer lambdas
 * come from PlaneDemandHelpListSingletons.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp

/**
 * The conversation rows under the page title, with the empty state once a load has finished and
 * the load-more footers.
 */
@Composable
internal fun PlaneDemandHelpListContent(
    helpList: List<PlaneDemandHelp>,
    hasLoadedOnce: Boolean,
    loadMoreFailed: Boolean,
    hasMore: Boolean,
    repo: PlaneDemandRepository,
    listState: LazyListState,
    pageContentTopPadding: Dp,
    onHelpClick: (PlaneDemandHelp) -> Unit,
    onRetryLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 12.dp, top = pageContentTopPadding, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Without hasLoadedOnce, the list would show the no-messages state before the first page
        // has arrived.
        if (hasLoadedOnce && helpList.isEmpty()) {
            item(content = PlaneDemandHelpListSingletons.emptyHelpListItem)
        }
        // Keys must be unique in a LazyColumn, so two helps with the same id would fail at layout.
        // Stable keys keep each row's identity when a new page is appended.
        items(helpList, key = { it.id }) { help ->
            PlaneDemandHelpRow(help) { onHelpClick(help) }
        }
        when {
            // Tapping the failed footer clears it, so the next pull up loads again.
            loadMoreFailed -> item {
                // The shared footer lambda handles no clicks itself, so the Box adds the tap.
                // this@item passes the item's LazyItemScope on as the lambda's receiver.
                Box(Modifier.clickable(onClick = onRetryLoadMore)) {
                    PlaneDemandHelpListSingletons.loadMoreFailedFooterItem(this@item)
                }
            }
            // A when takes the first true branch, so a failed load shows only the retry footer.
            // The no-more footer needs at least one row, since an empty list already shows the
            // empty state, and no footer appears while more pages remain.
            !hasMore && helpList.isNotEmpty() -> item(content = PlaneDemandHelpListSingletons.noMoreHelpsFooterItem)
        }
    }
}
