package com.renrira.grass.feature.trip

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors

internal class FilterButtonContent(
    private val showFilter: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A 37 dp round button that only sets showFilter to true; hiding the filter is left to
        // whoever reads showFilter.
        Surface(
            onClick = { showFilter.value = true },
            modifier = Modifier.size(37.dp),
            shape = CircleShape,
            color = GrassColors.surfaceColor,
        ) {
        }
    }
}
