/*
 * Holds the small building blocks of the publish form: text helpers that turn ISO dates and
 * passenger counts into display strings, and composables for rows, chips, inputs and switches. The
 * composables show values passed in and report taps, focus or edits through callbacks, so the
 * caller owns every value. DemandRow gives a row a fixed-width label with its content pushed to
 * the end, and the cabin, specified-flight and time-range rows are built on it.
 * bringSpecifiedFlightIntoView pairs with a counter that the page watches to scroll the flight
 * fields into view.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPressScaleButton
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import java.time.LocalDate

/** "2025-05-20" gives "5月20日"; an unparsable date asks for one. */
internal fun displayDate(date: String): String =
    runCatching { LocalDate.parse(date).let { "${it.monthValue}月${it.dayOfMonth}日" } }.getOrDefault("请选择")

/** "2025-05-20" gives "周二"; an unparsable date gives "". */
internal fun weekdayText(date: String): String =
    runCatching { "周" + "一二三四五六日"[LocalDate.parse(date).dayOfWeek.value - 1] }.getOrDefault("")

/**
 * Builds a PlaneDemandInfo that carries only the three counts, with its other fields at their
 * defaults, and returns its passengerText, so the form shows the same wording as that class.
 */
internal fun passengerText(adult: Int, child: Int, infant: Int): String =
    PlaneDemandInfo(adultCount = adult, childCount = child, infantCount = infant).passengerText

/** Each request bumps the counter; the page scrolls the flight fields into view on a change. */
internal fun MutableIntState.bringSpecifiedFlightIntoView() {
    // Incrementing rather than setting a flag gives every request a new value, so the
    // LaunchedEffect keyed on it restarts even when the fields were requested before; the counter
    // starts at 0, which lets the page skip the first run.
    intValue++
}

@Composable
internal fun DemandDivider(modifier: Modifier = Modifier) {
    // A 0.5dp full-width hairline in the line colour.
    Box(modifier.fillMaxWidth().height(0.5.dp).background(GrassColors.lineColor))
}

@Composable
internal fun DemandRow(label: String, content: @Composable RowScope.() -> Unit) {
    // Rows are at least 52dp tall and grow with taller content; the label keeps a fixed 80dp so
    // values in stacked rows line up.
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(80.dp), color = GrassColors.formLabelColor, fontSize = 15.sp)
        // The weighted inner row takes the rest of the width and right-aligns whatever the caller
        // puts in it.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
internal fun TimeChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A blank time, including one of only spaces, shows the 请选择 prompt instead of an empty chip.
    Text(
        text = text.ifBlank { "请选择" },
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(GrassColors.inputSurfaceColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = GrassColors.primaryTextColor,
        fontSize = 15.sp,
    )
}

@Composable
internal fun InlineInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.End,
    onFocus: () -> Unit = {},
) {
    // The field is controlled: it shows value and sends each edit to onValueChange without storing
    // it, so typing has no effect unless the caller writes the new text back. onFocus fires only
    // when focus is gained, not when it is lost.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onFocus() },
        singleLine = true,
        textStyle = TextStyle(color = GrassColors.primaryTextColor, fontSize = 15.sp, textAlign = textAlign),
        cursorBrush = SolidColor(GrassColors.themeColor),
        decorationBox = { inner ->
            Box(contentAlignment = if (textAlign == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart) {
                // The placeholder shows only for an empty value; a string of spaces already hides
                // it.
                if (value.isEmpty()) Text(placeholder, color = GrassColors.placeholderTextColor, fontSize = 15.sp)
                inner()
            }
        },
    )
}

@Composable
internal fun SelectionRow(
    icon: ImageVector,
    label: String,
    primaryValue: String,
    secondaryValue: String = "",
    onClick: () -> Unit,
) {
    // The whole 56dp row is one tap target; the label's weight pushes the primary and secondary
    // values to the end.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = GrassColors.iconColor)
        Text(label, modifier = Modifier.padding(start = 8.dp).weight(1f), color = GrassColors.formLabelColor, fontSize = 15.sp)
        Text(primaryValue, color = GrassColors.primaryTextColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // An empty secondary value drops the text and its 6dp gap entirely.
        if (secondaryValue.isNotEmpty()) {
            Text(secondaryValue, modifier = Modifier.padding(start = 6.dp), color = GrassColors.mutedTextColor, fontSize = 13.sp)
        }
    }
}

/**
 * Departure above arrival, each tappable, with the swap button beside them.
 */
@Composable
internal fun LocationStack(
    departure: DemandLocation,
    arrival: DemandLocation,
    onDepartureClick: () -> Unit,
    onArrivalClick: () -> Unit,
    onSwapClick: () -> Unit,
) {
    // The two lines share the weighted column; the swap button sits outside it, centred against
    // both lines. The swap itself is left to onSwapClick.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            LocationLine("出发地", departure, onDepartureClick)
            DemandDivider()
            LocationLine("目的地", arrival, onArrivalClick)
        }
        GrassPressScaleButton(onClick = onSwapClick) {
            Icon(Icons.Rounded.SwapVert, contentDescription = "交换出发地和目的地", tint = GrassColors.themeColor)
        }
    }
}

@Composable
private fun LocationLine(label: String, location: DemandLocation, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(56.dp), color = GrassColors.mutedTextColor, fontSize = 13.sp)
        // A blank displayName shows the 请选择 prompt, so an unset end still has visible text to tap.
        Text(
            location.displayName.ifBlank { "请选择" },
            color = GrassColors.primaryTextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Cabin 1 is economy, 2 business or first. */
@Composable
internal fun CabinPreferenceRow(selected: Int, onSelected: (Int) -> Unit) {
    // Any selected value other than 1 or 2 leaves both options unhighlighted; tapping one reports
    // its number without checking the current choice.
    DemandRow(label = "舱位") {
        OptionChip("经济舱", selected == 1) { onSelected(1) }
        Spacer(Modifier.width(8.dp))
        OptionChip("商务/头等", selected == 2) { onSelected(2) }
    }
}

@Composable
internal fun SpecifiedFlightRow(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    DemandRow(label = "指定航班") {
        // The switch is controlled: it flips only when the caller stores the value passed to
        // onEnabledChange.
        Switch(
            checked = enabled,
            onCheckedChange = onEnabledChange,
            colors = SwitchDefaults.colors(checkedTrackColor = GrassColors.themeColor, checkedThumbColor = GrassColors.switchThumbColor),
        )
    }
}

@Composable
internal fun TimeRangeRow(startTime: String, endTime: String, onStartClick: () -> Unit, onEndClick: () -> Unit) {
    DemandRow(label = "出发时间") {
        // Each end has its own chip and callback, and a blank time shows as 请选择.
        TimeChip(startTime, onClick = onStartClick)
        Text("至", modifier = Modifier.padding(horizontal = 8.dp), color = GrassColors.mutedTextColor, fontSize = 14.sp)
        TimeChip(endTime, onClick = onEndClick)
    }
}

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Styled like GridChip but padded around its text rather than filling a grid cell; unselected
    // text uses the secondary colour.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) GrassColors.themeLightColor else GrassColors.inputSurfaceColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) GrassColors.themeColor else GrassColors.secondaryTextColor,
        fontSize = 14.sp,
    )
}
