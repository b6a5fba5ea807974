package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors

/** Add passenger button in the passenger select sheet. */
internal class PassengerAddItem(private val onAdd: () -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Height is fixed at the minimum touch height. clip precedes clickable so the ripple
        // follows the button shape that the Surface also paints.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(GrassButtonDefaults.minimumTouchHeight)
                .clip(GrassButtonDefaults.shape)
                .clickable(onClick = onAdd),
            shape = GrassButtonDefaults.shape,
            color = GrassColors.surfaceColor,
            content = { PassengerAddContent() },
        )
    }
}
