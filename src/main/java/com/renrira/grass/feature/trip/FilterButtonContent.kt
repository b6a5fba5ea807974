/*
 * Draws a small round filter button. Clicking it only sets the shared showFilter flag to true, and
 * whatever reads that state decides what to show.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors

/**
 * The class holds the state itself rather than a callback, so the button can only switch the
 * filter on. Setting showFilter back to false is up to the code that reads it.
 */
internal class FilterButtonContent(
    private val showFilter: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Surface(
            onClick = { showFilter.value = true },
            modifier = Modifier.size(37.dp),
            shape = CircleShape,
            color = GrassColors.surfaceColor,
        ) {
            Icon(Icons.Rounded.FilterList, contentDescription = "筛选", modifier = Modifier.padding(8.dp), tint = GrassColors.primaryTextColor)
        }
    }
}
