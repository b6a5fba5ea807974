/*
 * Shows a muted 14sp loading caption that fills the width, centred, with 32dp of padding above and
 * below.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stands in for content that is still loading.
 */
@Composable
fun GrassLoadingView(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so fillMaxWidth and the padding are added after whatever
    // it sets.
    Text(
        text = "加载中...",
        modifier = modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = GrassColors.mutedTextColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}
