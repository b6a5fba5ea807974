/*
 * Draws the help chat inside a Box: a scrolling list of record bubbles and, when enabled, a
 * business card pinned at the top center whose click opens an order, quote or demand route.
 * Content reads the caller's MutableState holders during composition, so any change to records,
 * help, demand, quote or order detail redraws the list and card.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

/**
 * Only reads the MutableState holders it is given; the caller owns them and writes to them, for
 * example through loadHelpHistory.
 */
internal class PlaneDemandHelpDetailBoxContent(
    private val messageTopPadding: Dp,
    private val listState: LazyListState,
    private val hasBusinessCard: Boolean,
    private val businessCardTopPadding: Dp,
    private val records: MutableState<List<PlaneDemandHelpRecord>>,
    private val help: MutableState<PlaneDemandHelp>,
    private val businessDemand: MutableState<PlaneDemandInfo?>,
    private val businessQuote: MutableState<PlaneDemandQuote?>,
    private val orderDetail: MutableState<PlaneDemandOrderDetail?>,
    private val chatBottomSpacer: Dp,
    private val nav: NavController,
) {
    @Composable
    fun BoxScope.Content(scrollModifier: Modifier) {
        // The builder is remembered only per chatBottomSpacer, yet it still shows new records,
        // because it reads records.value each time LazyColumn runs it rather than when it is
        // created.
        val messageListContent: LazyListScope.() -> Unit = remember(chatBottomSpacer) {
            {
                val list = records.value
                // Each bubble also receives the record before it; the first one gets null from
                // getOrNull(-1).
                itemsIndexed(list, key = { index, item -> stableKey(item, index) }) { index, item ->
                    PlaneDemandHelpRecordBubble(
                        record = item,
                        previous = records.value.getOrNull(index - 1),
                    )
                }
                // Keeps the last message clear of the input bar
                item {
                    Spacer(Modifier.height(chatBottomSpacer))
                }
            }
        }
        // The bottom padding is zero because the trailing spacer already provides the gap below
        // the last message.
        LazyColumn(
            modifier = scrollModifier,
            state = listState,
            contentPadding = PaddingValues(start = 11.dp, top = messageTopPadding, end = 11.dp, bottom = 0.dp),
            content = messageListContent,
        )
        // Composed after the list in the same Box, so the card is drawn over the messages.
        if (hasBusinessCard) {
            PlaneDemandHelpBusinessCard(
                hasOrder = help.value.orderNo.isNotBlank(),
                demand = businessDemand.value,
                quote = businessQuote.value,
                orderDetail = orderDetail.value,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = businessCardTopPadding, end = 12.dp),
            ) {
                // Routes in priority order: a non-blank order number first, then a loaded demand
                // and quote together, then a non-blank demand number; if none of these hold, the
                // click does nothing.
                when {
                    help.value.orderNo.isNotBlank() -> nav.navigate("planeDemand/order/${help.value.orderNo}")
                    businessDemand.value != null && businessQuote.value != null ->
                        nav.navigate("planeDemand/quote/${businessDemand.value!!.toRouteArg()}/${businessQuote.value!!.toRouteArg()}")
                    help.value.demandNo.isNotBlank() -> nav.navigate("planeDemand/detail/${help.value.demandNo}")
                }
            }
        }
    }
}
