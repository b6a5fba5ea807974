/*
 * Builds the scrollable body of the demand detail page from MutableState values that the loading
 * code fills in. Once loadedState is true, the list shows a hero item followed by either an empty
 * placeholder or one QuoteCard per quote. Before that it shows an error item with retry when
 * loadFailedState is set, or a loading item otherwise. Pull-to-refresh calls reloadDemand with
 * these same states, so a refresh rewrites what this list reads.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.components.QuoteCard

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PlaneDemandGrassPageContent(
    repo: PlaneDemandRepository,
    demandNo: String,
    demandState: MutableState<PlaneDemandInfo>,
    quotesState: MutableState<List<PlaneDemandQuote>>,
    loadedState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    showDemandInfoState: MutableState<Boolean>,
    nav: NavController,
    scope: CoroutineScope,
) {
    // Pull-to-refresh and card navigation use the demandNo of the loaded demand, falling back to
    // the demandNo parameter before the first load.
    GrassPullRefresh(
        onRefresh = {
            val currentDemandNo = if (loadedState.value) demandState.value.demandNo else demandNo
            reloadDemand(repo, currentDemandNo, demandState, quotesState, loadedState, loadFailedState)
        },
    ) { scrollModifier ->
        LazyColumn(
            modifier = scrollModifier,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The top and bottom spacers are emitted in every state, around whichever middle items
            // apply.
            item { GrassPageTopSpacer() }
            // loadedState is checked before loadFailedState, so when both are true the loaded
            // content is shown.
            if (loadedState.value) {
                // DemandHeroItem returns a lambda, which is invoked here with the LazyItemScope
                // receiver; LoadErrorItem below is used the same way.
                item { DemandHeroItem(demandState, showDemandInfoState)(this) }
                if (quotesState.value.isEmpty()) {
                    item { PlaneDemandDetailEmpty() }
                } else {
                    // Quotes are keyed by quoteNo, so items keep their identity across reloads;
                    // two quotes with the same quoteNo would be duplicate keys, which LazyColumn
                    // rejects.
                    items(quotesState.value, key = PlaneDemandQuote::quoteNo) { quote ->
                        QuoteCard(demandState.value, quote, onClick = OpenQuoteAction(nav, quote, demandState))
                    }
                }
            } else if (loadFailedState.value) {
                // Retry passes the demandNo parameter rather than the demandNo held in
                // demandState.
                item { LoadErrorItem(scope, loadedState, loadFailedState, repo, demandNo, demandState, quotesState)(this) }
            } else {
                item { PlaneDemandDetailLoading() }
            }
            item { GrassPageBottomSpacer() }
        }
    }
}
