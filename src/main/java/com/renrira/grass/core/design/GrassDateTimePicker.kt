/*
 * Bottom-sheet pickers that let the user choose a date, a time, or both by scrolling wheels of
 * integers, and hand back a java.time value through onConfirm. Each public picker keeps one
 * remembered int per field, keyed to the value passed in. It lays out one WheelColumn per field
 * inside GrassWheelPickerSheet and builds the result only when the header's confirm is tapped. A
 * wheel reports a value only when scrolling stops, by picking the row nearest its center; the
 * picker writes it into its state, and that state comes back as the wheel's selected value. Day
 * lists follow the chosen year and month, so the day is clamped whenever the month gets shorter.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Year, month and day are keyed to date, so passing a different date resets all three. The days
 * list is rebuilt from YearMonth whenever year or month changes.
 */
@Composable
fun GrassDatePickerSheet(
    date: LocalDate = LocalDate.now(),
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    var year by remember(date) { mutableIntStateOf(date.year) }
    var month by remember(date) { mutableIntStateOf(date.monthValue) }
    var day by remember(date) { mutableIntStateOf(date.dayOfMonth) }
    val daysInMonth = remember(year, month) {
        (1..YearMonth.of(year, month).lengthOfMonth()).toList()
    }
    // Pulls back a day left too large by a shorter month. For example, 31 January moved to
    // February 2023 gives 28 days, so day becomes 28; LocalDate.of would throw for day 31.
    LaunchedEffect(daysInMonth.size) { day = day.coerceAtMost(daysInMonth.size) }
    GrassWheelPickerSheet(
        height = 300,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(LocalDate.of(year, month, day.coerceAtMost(daysInMonth.size))) },
    ) {
        // A year outside 1900..2100 starts the wheel at its first row (see initialIndex in
        // WheelColumn). Weight 1.35 gives the year column more width than the others.
        WheelColumn((1900..2100).toList(), year, { "${it}年" }, Modifier.weight(1.35f)) { year = it }
        WheelColumn((1..12).toList(), month, { "${it}月" }, Modifier.weight(1f)) { month = it }
        WheelColumn(daysInMonth, day.coerceAtMost(daysInMonth.size), { "${it}日" }, Modifier.weight(1f)) { day = it }
    }
}

/**
 * Hour and minute reset when time changes; every combination is a valid LocalTime, so nothing
 * needs clamping.
 */
@Composable
fun GrassTimePickerSheet(
    time: LocalTime = LocalTime.now(),
    onDismiss: () -> Unit,
    onConfirm: (LocalTime) -> Unit,
) {
    var hour by remember(time) { mutableIntStateOf(time.hour) }
    var minute by remember(time) { mutableIntStateOf(time.minute) }
    GrassWheelPickerSheet(
        height = 250,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(LocalTime.of(hour, minute)) },
    ) {
        // Hours and minutes are padded to two digits, e.g. 7 shows as "07 时".
        WheelColumn((0..23).toList(), hour, { "%02d 时".format(it) }, Modifier.weight(1f)) { hour = it }
        WheelColumn((0..59).toList(), minute, { "%02d 分".format(it) }, Modifier.weight(1f)) { minute = it }
    }
}

@Composable
fun GrassDateTimePickerSheet(
    time: LocalDateTime = LocalDateTime.now(),
    onDismiss: () -> Unit,
    onConfirm: (LocalDateTime) -> Unit,
) {
    var year by remember(time) { mutableIntStateOf(time.year) }
    var month by remember(time) { mutableIntStateOf(time.monthValue) }
    var day by remember(time) { mutableIntStateOf(time.dayOfMonth) }
    var hour by remember(time) { mutableIntStateOf(time.hour) }
    var minute by remember(time) { mutableIntStateOf(time.minute) }
    val daysInMonth = remember(year, month) {
        (1..YearMonth.of(year, month).lengthOfMonth()).toList()
    }
    // Same month-length clamp as in GrassDatePickerSheet, for the same reason, repeated in
    // onConfirm and on the day wheel.
    LaunchedEffect(daysInMonth.size) { day = day.coerceAtMost(daysInMonth.size) }
    GrassWheelPickerSheet(
        height = 300,
        onDismiss = onDismiss,
        onConfirm = {
            onConfirm(LocalDateTime.of(year, month, day.coerceAtMost(daysInMonth.size), hour, minute))
        },
    ) {
        WheelColumn((1900..2100).toList(), year, { "${it}年" }, Modifier.weight(1.35f)) { year = it }
        WheelColumn((1..12).toList(), month, { "${it}月" }, Modifier.weight(1f)) { month = it }
        WheelColumn(daysInMonth, day.coerceAtMost(daysInMonth.size), { "${it}日" }, Modifier.weight(1f)) { day = it }
        WheelColumn((0..23).toList(), hour, { "%02d时".format(it) }, Modifier.weight(1f)) { hour = it }
        WheelColumn((0..59).toList(), minute, { "%02d分".format(it) }, Modifier.weight(1f)) { minute = it }
    }
}

/**
 * The shared sheet holds a close/confirm header above an area that centers the wheels row under a
 * selection frame. height is taken in dp.
 */
@Composable
private fun GrassWheelPickerSheet(
    height: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    wheels: @Composable RowScope.() -> Unit,
) {
    GrassModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        null,
        GrassColors.transparentColor,
        GrassColors.scrimColor,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .height(height.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            GrassBottomSheetSelectionHeader(
                onClose = onDismiss,
                onConfirm = onConfirm,
            )
            // weight(1f) fills the height left under the header, and center alignment gives the
            // 176dp row (four 44dp rows) and the 45dp frame box the same vertical center. That
            // puts the frame lines around each wheel's centered row.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((44 * 4).dp)
                        .padding(horizontal = 18.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Wheels are called in RowScope so each caller can size its columns with
                    // weight.
                    wheels()
                }
                // Lines framing the centered selection row
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp)
                        .height(45.dp),
                ) {
                    // These lines are drawn after the Row, so they lie on top of the wheels. This
                    // one sits at the frame's top edge and the next is aligned to its bottom.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .alpha(.18f)
                            .background(GrassColors.mutedTextColor),
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .align(Alignment.BottomCenter)
                            .alpha(.18f)
                            .background(GrassColors.mutedTextColor),
                    )
                }
            }
        }
    }
}

/**
 * A single snapping wheel of values whose centered row is the choice. The choice is reported
 * through onSelected when scrolling stops, and selected only controls the starting row and the
 * highlight.
 */
@Composable
private fun WheelColumn(
    values: List<Int>,
    selected: Int,
    label: (Int) -> String,
    modifier: Modifier,
    onSelected: (Int) -> Unit,
) {
    val visibleRows = 4
    // 66dp = (176 - 44) / 2. This padding lets even the first and last rows reach the middle, and
    // an item scrolled to the top of the content with no offset is exactly centered.
    val verticalPadding = 66.dp
    // indexOf returns -1 for a value not in values; the coercion turns that into 0, the first row.
    val initialIndex = values.indexOf(selected).coerceAtLeast(0)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // A selection changed from outside (e.g. a new date passed in) moves the wheel to that row.
    LaunchedEffect(initialIndex) {
        // This step is skipped during a drag so an outside update does not fight the user. When
        // selected came from this wheel, the index normally already matches.
        if (!listState.isScrollInProgress && listState.firstVisibleItemIndex != initialIndex) {
            listState.scrollToItem(initialIndex)
        }
    }
    val snapFlingBehavior = rememberSnapFlingBehavior(listState)
    val coroutineScope = rememberCoroutineScope()
    // Handles a list that shrinks past the scroll position. For example, day index 30 (the 31st)
    // with a 28-day list (lastIndex 27) jumps to the selected day's row, clamped into range.
    LaunchedEffect(values.size) {
        if (listState.firstVisibleItemIndex > values.lastIndex && values.isNotEmpty()) {
            listState.scrollToItem(values.indexOf(selected).coerceIn(0, values.lastIndex))
        }
    }
    // The collector restarts when values change, so it always reads the current list. snapshotFlow
    // emits the current state first, so onSelected also fires once on each start with the centered
    // row, and after that on each stop.
    LaunchedEffect(listState, values) {
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling) {
                    val layoutInfo = listState.layoutInfo
                    // viewportStartOffset is minus the top padding, so this center uses the same
                    // coordinates as item offsets: -66 + 176/2 = 22dp, the middle of a 44dp item
                    // at offset 0.
                    val centerOffset = layoutInfo.viewportStartOffset +
                        layoutInfo.viewportSize.height / 2
                    val nearest = layoutInfo.visibleItemsInfo.minByOrNull { item ->
                        abs(item.offset + item.size / 2 - centerOffset)
                    }?.index ?: listState.firstVisibleItemIndex
                    // getOrNull drops an index that is not in the current list rather than
                    // throwing.
                    values.getOrNull(nearest)?.let { onSelected(it) }
                }
            }
    }
    LazyColumn(
        modifier = modifier.height((44 * visibleRows).dp),
        state = listState,
        contentPadding = PaddingValues(vertical = verticalPadding),
        flingBehavior = snapFlingBehavior,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(values.size) { index ->
            val value = values[index]
            // The highlight compares values, so it follows the state passed in and not the scroll
            // position.
            val rowSelected = value == selected
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Tapping only scrolls; the collector above reports the value once the
                        // animation ends.
                        coroutineScope.launch { listState.animateScrollToItem(index) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Text(
                    label(value),
                    style = GrassType.Title,
                    color = if (rowSelected) MaterialTheme.colorScheme.onSurface else Color(0xFF151515),
                )
            }
        }
    }
}
