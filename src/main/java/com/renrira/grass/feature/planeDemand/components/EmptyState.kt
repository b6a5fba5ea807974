/*
 * Lays out a centred column of a 48dp tinted icon, a title and a smaller centred hint, spaced 8dp
 * apart, for screens that have nothing to list.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

/**
 * The placeholder of an empty list: an icon, a title and a hint below it, centred.
 */
@Composable
internal fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    // The column fills only the width, so its 64dp vertical padding, not any vertical centring,
    // keeps the block clear of neighbouring content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With a null content description the icon counts as decoration, so accessibility services
        // read out only the two texts.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = GrassColors.placeholderTextColor,
        )
        Text(text = title, color = GrassColors.secondaryTextColor, fontSize = 15.sp)
        Text(
            text = subtitle,
            color = GrassColors.placeholderTextColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
