/*
 * Shows a top-right popup where the user picks a trip filter by time range, order status and
 * product, holding draft choices locally until they are applied. TripFilterPopup keeps three
 * integer drafts seeded from the current selection. Each group renders through FilterSection as a
 * three-column grid of tappable chips. Two FilterCircleButton controls at the bottom either reset
 * the drafts or build a new TripFilterSelection and hand it to onApply.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassElevation
import com.renrira.grass.core.design.GrassRightTopPopup
import com.renrira.grass.core.design.grassPressScaleClickable

import java.time.ZoneId
import java.time.ZonedDateTime

@Composable
fun TripFilterPopup(
    current: TripFilterSelection,
    onDismiss: () -> Unit,
    onApply: (TripFilterSelection) -> Unit,
) {
    // Keying on current re-seeds the drafts whenever the caller passes a different selection;
    // without the key, a changed selection from outside would leave stale drafts showing. Edits
    // stay local until apply.
    var timeOption by remember(current) { mutableIntStateOf(current.timeOption) }
    var state by remember(current) { mutableIntStateOf(current.state) }
    var product by remember(current) { mutableIntStateOf(current.product) }
    // Remembered without a key, so the year labels stay fixed while the popup stays in
    // composition, even if the calendar year changes meanwhile.
    val now = remember { ZonedDateTime.now(ZoneId.systemDefault()) }
    // timeOption stores the chip index, not a year: index 0 is the first label, indices 1 to 3 are
    // now.year minus 1, 2 and 3, and index 4 is the last label, so with now.year at Y, index 2
    // shows Y-2.
    val timeOptions = remember(now.year) {
        listOf("一年内", "${now.year - 1}", "${now.year - 2}", "${now.year - 3}", "更早以前")
    }

    GrassRightTopPopup(
        onDismiss,
        DpSize(37.dp, 37.dp),
        0.7f,
        420.dp,
        13.dp,
        13.dp,
        13.dp,
    ) {
        // The fixed height lets the bottom-aligned button row sit in the same place however many
        // chip rows the sections produce.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(420.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "筛选",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 15.dp, bottom = 10.dp),
                    color = GrassColors.primaryTextColor,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Time and product pass their stored value straight through as the chip index.
                // Status stores raw values, so an unknown state such as 1 gives indexOf -1, which
                // is coerced to 0 and highlights the first chip while state keeps 1 until a chip
                // is tapped.
                Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                    FilterSection("时间", timeOptions, timeOption) { timeOption = it }
                    // Status values 0, 2, 3, 4 map to the option indices 0..3
                    FilterSection(
                        title = "状态",
                        options = listOf("全部", "待付款", "未出行", "退款"),
                        selectedIndex = listOf(0, 2, 3, 4).indexOf(state).coerceAtLeast(0),
                    ) { index -> state = listOf(0, 2, 3, 4)[index] }
                    FilterSection("产品", listOf("全部", "国内机票", "国际机票"), product) { product = it }
                }
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Only the drafts are cleared, and nothing reaches the caller until apply is
                // pressed; state 0 is also the value behind the first status chip.
                FilterCircleButton(Icons.Rounded.RestartAlt, "重置") {
                    timeOption = 0
                    state = 0
                    product = 0
                }
                // State goes out as its raw value, for example 3 after tapping the third status
                // chip at index 2, not as the chip index.
                FilterCircleButton(Icons.Rounded.Check, "应用") {
                    onApply(TripFilterSelection(timeOption, state, product))
                }
            }
        }
    }
}

/**
 * Draws a title and then the options in rows of three, giving each chip the flat index rowIndex *
 * 3 + columnIndex; that index is compared with selectedIndex for highlighting and passed to
 * onSelected, while the caller owns the selection.
 */
@Composable
private fun FilterSection(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 10.dp),
        color = GrassColors.primaryTextColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        options.chunked(3).forEachIndexed { rowIndex, rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // For the five time labels the rows are indices 0 to 2 and 3 to 4, so the last
                // label gets 1 * 3 + 1 = 4.
                rowOptions.forEachIndexed { columnIndex, option ->
                    val index = rowIndex * 3 + columnIndex
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(30.dp)
                            .background(
                                color = if (selectedIndex == index) GrassColors.themeColor else GrassColors.backgroundColor,
                                shape = GrassButtonDefaults.shape,
                            )
                            .clickable { onSelected(index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = option,
                            color = if (selectedIndex == index) GrassColors.onThemeColor else GrassColors.primaryTextColor,
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                }
                // Weighted spacers fill a short row so its chips keep one-third width; the second
                // time row gets one spacer, and the second status row gets two.
                repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Wraps a 40dp shadowed circle with a tinted icon in a 48dp press-scale click area; description
 * becomes the icon's contentDescription for accessibility services.
 */
@Composable
private fun FilterCircleButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .requiredSize(48.dp)
            .grassPressScaleClickable(onClick, 1.2f),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .requiredSize(40.dp)
                .shadow(elevation = GrassElevation.raised, shape = CircleShape)
                .clip(CircleShape)
                .background(GrassColors.surfaceColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(21.dp),
                tint = GrassColors.themeColor,
            )
        }
    }
}
