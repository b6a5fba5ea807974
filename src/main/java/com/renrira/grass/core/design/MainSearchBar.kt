/*
 * Draws a fixed-height box with a muted search icon and placeholder text, coloured from
 * GrassColors and shaped like GrassButtonDefaults buttons. Nothing in it is clickable or editable.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The search box of a list header. It takes no input yet: only the icon and the placeholder show.
 */
@Composable
fun MainSearchBar(modifier: Modifier = Modifier) {
    // The background is applied before the horizontal padding, so the fill covers the whole box
    // and the 12dp inset sits inside it.
    Row(
        modifier = modifier
            .height(36.dp)
            .background(GrassColors.surfaceColor, GrassButtonDefaults.shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null content description, accessibility services skip the icon and read only the
        // placeholder.
        Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = GrassColors.mutedIconColor)
        Text("搜索", modifier = Modifier.padding(start = 6.dp), color = GrassColors.placeholderTextColor, fontSize = 13.sp)
    }
}
