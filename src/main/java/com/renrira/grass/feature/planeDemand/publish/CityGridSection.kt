/*
 * Draws location choices as a titled grid of equal-width chips. CityGridSection measures the
 * available width, gets 3 to 5 columns from locationGridColumnCount, works out one chip width that
 * fills a row, and passes the cities, the selection and that width to CityGridSectionChips.
 * CityChip, MoreChip and LetterChip all draw through GridChip, so every chip shares one shape and
 * colour scheme and differs only in text, selection and size.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.DemandLocation

/** Columns of at least 72dp each, between 3 and 5. */
internal fun locationGridColumnCount(maxWidth: Dp, gap: Dp): Int =
    ((maxWidth + gap) / (72.dp + gap)).toInt().coerceIn(3, 5)

/**
 * A titled grid of city chips; trailingAction adds a "清除" action beside the title.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CityGridSection(
    sectionTitle: String,
    cities: List<DemandLocation>,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit,
    trailingAction: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted title row takes all spare width, which pushes the 清除 text to the far
            // end.
            Row(Modifier.weight(1f)) { SectionHeader(sectionTitle) }
            // The action appears only when a handler is given; tapping it just calls
            // trailingAction.
            if (trailingAction != null) {
                Text("清除", modifier = Modifier.clickable(onClick = trailingAction), color = GrassColors.mutedTextColor, fontSize = 13.sp)
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val gap = 7.dp
            // Example: at 360dp wide, (360 + 7) / (72 + 7) is about 4.6, giving 4 columns; 200dp
            // gives 2 and is raised to 3, and 600dp gives 7 and is cut to 5.
            val columns = locationGridColumnCount(maxWidth, gap)
            // Each chip gets the width left after the gaps, less 1dp of slack so a full row stays
            // narrower than maxWidth; at 360dp with 4 columns that is (360 - 21 - 1) / 4 = 84.5dp.
            val itemWidth = (maxWidth - gap * (columns - 1) - 1.dp) / columns
            // A row wraps after exactly columns chips, matching the width computed above.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap),
                maxItemsInEachRow = columns,
            ) {
                with(CityGridSectionChips(cities, selected, onSelect, itemWidth)) { invoke() }
            }
        }
    }
}

@Composable
internal fun SectionHeader(title: String, compact: Boolean = false) {
    Text(
        text = title,
        color = if (compact) GrassColors.secondaryTextColor else GrassColors.primaryTextColor,
        fontSize = if (compact) 13.sp else 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun CityChip(
    location: DemandLocation,
    selected: DemandLocation?,
    onSelect: (DemandLocation) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection is matched by cacheKey, not by object equality; a null selection marks no chip.
    GridChip(location.displayName, selected?.cacheKey == location.cacheKey, modifier) { onSelect(location) }
}

@Composable
internal fun MoreChip(modifier: Modifier = Modifier, onClick: () -> Unit) {
    GridChip("更多", false, modifier, onClick)
}

@Composable
internal fun LetterChip(letter: String, onClick: () -> Unit) {
    // Letter chips ignore the grid width and use a fixed 36dp square.
    GridChip(letter, false, Modifier.size(36.dp), onClick)
}

@Composable
private fun GridChip(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable so both the fill and the press ripple follow the
    // rounded corners; padding comes last so the whole padded area is tappable.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) GrassColors.themeLightColor else GrassColors.inputSurfaceColor)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        color = if (selected) GrassColors.themeColor else GrassColors.primaryTextColor,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
