/*
 * Builds the row composable for each index of a lazy wheel list: it looks up values at that index,
 * shows its label in a 44dp full-width box, and on tap launches an animated scroll of the shared
 * list state from the given scope. The row whose value equals selected gets the primary colour,
 * 18sp and medium weight, while the others are muted at 15sp. Because selected is a constructor
 * value, changing the highlight needs a new instance.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WheelItemContent(
    private val values: List<Int>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val label: (Int) -> String,
    private val selected: Int,
) {
    // Item content for the wheel's lazy list; tapping an item scrolls it into place.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val value = values[index]
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable {
                    // Brings the tapped item to the viewport's start; the row itself calls no
                    // selection callback.
                    scope.launch { listState.animateScrollToItem(index) }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label(value),
                color = if (value == selected) GrassColors.primaryTextColor else GrassColors.mutedIconColor,
                fontSize = if (value == selected) 18.sp else 15.sp,
                fontWeight = if (value == selected) FontWeight.Medium else FontWeight.Normal,
            )
        }
    }
}
