/*
 * Lists station messages in a pull-to-refresh column. reload fetches page 1 and replaces the list,
 * and loadMore asks for the page after the last one the server reported and appends it. Both write
 * to remembered state: the list, the page cursor, hasMore and two failure flags. The LazyColumn
 * reads that state to choose between a loading card, an empty card with an optional reload button,
 * or the message cards with a footer. The first reload runs once from a LaunchedEffect, and later
 * ones come from the pull gesture or the reload button.
 */
package com.renrira.grass.feature.other

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.user.StationMessage
import kotlinx.coroutines.launch

/** 站内信：下拉刷新第一页，上拉加载下一页。 */
@Composable
fun StationMessagePage(nav: NavController, repo: CommonRepository) {
    // A snapshot state list, so clear and addAll recompose the LazyColumn without replacing the
    // list object.
    val messages = remember { mutableStateListOf<StationMessage>() }
    // Holds the page number the server returned, not the one requested; after a reload that
    // returns page 1, loadMore asks for page 2.
    var page by remember { mutableIntStateOf(1) }
    // Starts false, so load-more stays off until a reload reports more pages.
    var hasMore by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the loading card, not the empty card, before the
    // LaunchedEffect has run.
    var loading by remember { mutableStateOf(true) }
    // Set only by reload, and read only while the list is empty, where it adds the reload button.
    var loadFailed by remember { mutableStateOf(false) }
    // Switches the footer to the retry text; a successful reload or loadMore clears it.
    var loadMoreFailed by remember { mutableStateOf(false) }
    // The reload button's onClick is not a suspend context, so it launches reload in this scope.
    val scope = rememberCoroutineScope()

    // On error the current messages, page and hasMore are kept; only the failure flag and a toast
    // change.
    suspend fun reload() {
        loading = true
        when (val result = repo.stationMessages(1)) {
            is CommonResult.Success -> {
                // Clearing first makes a refresh replace the list rather than add page 1 again.
                messages.clear()
                messages.addAll(result.data.messages)
                page = result.data.page
                hasMore = result.data.hasMore
                loadFailed = false
                loadMoreFailed = false
            }
            is CommonResult.Error -> {
                loadFailed = true
                ToastTopUtil.pop(result.message, isError = true)
            }
        }
        // Reset after either branch, so canLoadMore and the loading card follow the end of the
        // request.
        loading = false
    }

    // Leaves loading alone so the list stays visible, and shows no toast on error; only the footer
    // changes.
    suspend fun loadMore() {
        when (val result = repo.stationMessages(page + 1)) {
            is CommonResult.Success -> {
                messages.addAll(result.data.messages)
                page = result.data.page
                hasMore = result.data.hasMore
                loadMoreFailed = false
            }
            is CommonResult.Error -> loadMoreFailed = true
        }
    }

    // The Unit key runs this once each time the page enters composition.
    LaunchedEffect(Unit) { reload() }

    GrassPage(title = "站内信", onBack = { nav.popBackStack() }) {
        // Load-more needs no reload running, another page, and at least one message; during a
        // refresh canLoadMore is false. Both callbacks call suspend functions, so they run in a
        // coroutine GrassPullRefresh provides.
        GrassPullRefresh(
            onRefresh = { reload() },
            canLoadMore = !loading && hasMore && messages.isNotEmpty(),
            onLoadMore = { loadMore() },
        ) { scrollModifier ->
            LazyColumn(
                modifier = scrollModifier,
                contentPadding = PaddingValues(16.dp, grassPageContentTopPadding(), 16.dp, 132.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The order of the branches matters: an empty list while loading shows the loading
                // card, an empty list after loading shows the empty card, and a non-empty list
                // stays shown even during a refresh.
                when {
                    messages.isEmpty() && loading -> item(content = StationMessagePageSingletons.loadingItem)
                    messages.isEmpty() -> {
                        item(content = StationMessagePageSingletons.emptyItem)
                        if (loadFailed) {
                            item {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    TextButton(
                                        onClick = { scope.launch { reload() } },
                                        content = StationMessagePageSingletons.reloadButtonLabel,
                                    )
                                }
                            }
                        }
                    }
                    else -> {
                        // Lazy list keys must be unique, so a message id that repeats across pages
                        // makes LazyColumn throw.
                        items(messages, key = { it.id }) { StationMessageCard(it) }
                        // The retry footer wins over the end-of-list footer; while more pages
                        // remain and nothing failed, no footer is shown.
                        if (loadMoreFailed) {
                            item(content = StationMessagePageSingletons.loadMoreFailedFooter)
                        } else if (!hasMore) {
                            item(content = StationMessagePageSingletons.noMoreFooter)
                        }
                    }
                }
            }
        }
    }
}

/** Unread messages carry the theme colour; read ones are muted. */
private fun StationMessage.visual() = if (isRead) {
    // Read messages get the outline bell on the page background colour.
    StationMessageVisual(Icons.Rounded.NotificationsNone, GrassColors.mutedIconColor, GrassColors.backgroundColor)
} else {
    StationMessageVisual(Icons.Rounded.Notifications, GrassColors.themeColor, GrassColors.themeLightColor)
}

/**
 * One message: a round icon badge, then the title and time on one row with the full content below.
 */
@Composable
private fun StationMessageCard(message: StationMessage) {
    val visual = message.visual()
    GrassCard {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(36.dp).background(visual.backgroundColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(visual.icon, contentDescription = null, tint = visual.iconColor, modifier = Modifier.size(20.dp))
            }
            // Weight 1f gives the text column all the width left after the 36dp badge.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the spare width and stops at one line, so the time stays at
                    // the right edge.
                    Text(
                        text = message.title,
                        modifier = Modifier.weight(1f),
                        color = GrassColors.primaryTextColor,
                        fontSize = 15.sp,
                        fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(message.displayTime, color = GrassColors.mutedTextColor, fontSize = 12.sp)
                }
                Text(
                    text = message.content,
                    modifier = Modifier.padding(top = 6.dp),
                    color = GrassColors.secondaryTextColor,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}

/**
 * Shared frame for the loading and empty states, centred with 96dp of space above and below.
 */
@Composable
private fun StationMessageStateCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

@Composable
internal fun StationMessageLoadingCard() = StationMessageStateCard(StationMessagePageSingletons.loadingCardContent)

@Composable
internal fun StationMessageEmptyCard() = StationMessageStateCard(StationMessagePageSingletons.emptyCardContent)

/**
 * A centred muted line placed under the last card.
 */
@Composable
internal fun StationMessagePaginationFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = GrassColors.mutedTextColor,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
