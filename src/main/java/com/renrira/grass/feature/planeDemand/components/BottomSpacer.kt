package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Space at the end of a plane demand list, so the last row clears the floating button.
 */
@Composable
internal fun BottomSpacer() {
    Spacer(Modifier.height(64.dp))
}
