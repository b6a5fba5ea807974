/*
 * Builds a grouped, settings-style list from three stateless pieces that share the GrassColors
 * palette. OtherGroup wraps its content in a rounded card. OtherRow draws one tappable 55dp row
 * with a label, an optional trailing subtitle and an optional chevron. OtherLine draws a 1dp
 * divider that callers place between rows inside a group.
 */
package com.renrira.grass.feature.other

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

@Composable
fun OtherGroup(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The modifier clip and the Surface shape both use 14dp, so the card's drawn outline and its
    // clipping bounds match.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.surfaceColor,
        content = content,
    )
}

@Composable
fun OtherRow(
    text: String,
    subtitle: String = "",
    textColor: Color = GrassColors.primaryTextColor,
    showChevron: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = if (textColor == GrassColors.errorColor) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The weighted spacer takes all leftover width, which pushes the subtitle and chevron to
        // the end of the row.
        Spacer(Modifier.weight(1f))
        // A blank subtitle, including the empty default, draws nothing and also skips the 7dp gap.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                color = GrassColors.mutedTextColor,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(7.dp))
        }
        if (showChevron) {
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = GrassColors.mutedTextColor,
                modifier = Modifier.width(18.dp),
            )
        }
    }
}

@Composable
fun OtherLine() {
    // Padding is applied before height and background, so the divider starts 15dp in, matching the
    // row text inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp)
            .height(1.dp)
            .background(GrassColors.backgroundColor),
    )
}
