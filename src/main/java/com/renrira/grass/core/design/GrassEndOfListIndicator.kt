/*
 * Draws a small caption in the placeholder colour, centred in a full-width box with 16dp above and
 * below.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The marker under the last item of a fully loaded list. */
@Composable
fun GrassEndOfListIndicator() {
    // Filling the width and centring the content keeps the text in the middle, however wide the
    // list is.
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        Text("没有更多了", color = GrassColors.placeholderTextColor, fontSize = 12.sp)
    }
}
