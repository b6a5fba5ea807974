/*
 * Two selection marks for the payment sheet: a check icon in the on-theme color for the chosen
 * option, and an empty box that holds a similar width for unchosen ones.
 */
package com.renrira.grass.feature.pay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors

internal object PayCenterCheckedMark {
    @Composable
    fun Content() {
        // The 4dp padding sits inside the 24dp size, leaving 16dp for the glyph.
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(24.dp).padding(4.dp),
            tint = GrassColors.onThemeColor,
        )
    }
}

internal object PayCenterUncheckedMark {
    @Composable
    fun Content() {
        // 占位，尺寸与勾选标记相近
        Box(Modifier.size(22.dp))
    }
}
