/*
 * Renders the letter index as a header above a wrapping row of letter chips, each of which scrolls
 * the lazy list to its letter's group. Chip i targets item groupStart + i, so the letters must be
 * in the same order as the group items, and those items must be contiguous starting at groupStart.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DomesticLocationLetterIndex(
    private val letters: List<String>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val groupStart: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionHeader(title = "字母索引")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // With groupStart 5, tapping the third letter (i = 2) scrolls to list item 7.
                letters.forEachIndexed { i, letter ->
                    LetterChip(
                        letter = letter,
                        onClick = {
                            scope.launch {
                                listState.animateScrollToItem(groupStart + i)
                            }
                        },
                    )
                }
            }
            // The column's 10.dp spacing also applies before this spacer, leaving 14.dp in total
            // below the chips.
            Spacer(Modifier.height(4.dp))
        }
    }
}
