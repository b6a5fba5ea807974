/*
 * Draws a pill-shaped row with one clickable segment per string in tabs, highlighting the segment
 * whose position equals selectedIndex. The caller owns the selection: a click only reports the
 * segment's index through onSelected, so the highlight moves only when the caller passes a new
 * selectedIndex back in.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GrassSegmentedTab(
    selectedIndex: Int,
    tabs: List<String>,
    modifier: Modifier = Modifier,
    onSelected: (Int) -> Unit
) {
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(GrassButtonDefaults.shape)
            .background(GrassColors.surfaceColor)
            .border(
                width = 0.5.dp,
                color = GrassColors.subtleBorderColor.copy(alpha = if (GrassColors.isDarkTheme()) 0.72f else 0.42f),
                shape = GrassButtonDefaults.shape
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This spacer and the closing one inset the segments 5dp from the rounded ends. Vertical
        // centering of the 45dp segments in the 50dp row leaves 2.5dp above and below.
        Spacer(modifier = Modifier.width(5.dp))
        tabs.forEachIndexed { index, title ->
            val selected = selectedIndex == index
            val tabColor = if (selected) {
                GrassColors.selectionBaseColor.copy(alpha = 0.5f)
            } else {
                GrassColors.transparentColor
            }
            Surface(
                onClick = { onSelected(index) },
                modifier = Modifier
                    .height(45.dp)
                    .widthIn(min = 62.dp),
                shape = GrassButtonDefaults.shape,
                color = tabColor
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 15.dp),
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) GrassColors.primaryTextColor else GrassColors.mutedTextColor
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(5.dp))
    }
}
