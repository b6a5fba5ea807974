/*
 * Provides stateless Compose pieces for the common-information screens: tappable list cards,
 * labelled form rows (text input, switch, read-only value, single choice), section labels, a check
 * circle and action buttons. Callers own every value and pass it in. Each change comes back
 * through a callback, and the caller then recomposes with the new value. The form rows share a
 * 55dp height, a 15dp horizontal inset, a 77dp label column and a 1dp divider inset by 15dp, so
 * rows stacked inside CommonSection line up. All colours come from GrassColors.
 */
package com.renrira.grass.feature.commonInformation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.R
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPressScaleButton
import com.renrira.grass.core.design.grassPressScaleClickable

/**
 * 常用信息模块复用的轻量页面组件。
 */
@Composable
internal fun CommonListCard(title: String, lines: List<String>, onClick: () -> Unit) {
    // The clip is applied before clickable, so the ripple stays inside the 14dp rounded corners.
    // The Surface shape repeats the same radius for the background.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.surfaceColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left after the 7dp chevron, so long
            // text cannot push the chevron out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // A blank title shows "--", so the card never renders an empty heading; for
                // example, a title of "  " displays as "--".
                Text(
                    text = title.ifBlank { "--" },
                    color = GrassColors.primaryTextColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Blank lines are dropped before rendering, so ["a", "", " "] shows only "a" and
                // leaves no empty 5dp-spaced gaps.
                lines.filter { it.isNotBlank() }.forEach { line ->
                    Text(
                        text = line,
                        color = GrassColors.placeholderTextColor,
                        fontSize = 13.sp,
                    )
                }
            }
            // The chevron is decorative (null content description); the whole Surface is the click
            // target.
            Image(
                painter = painterResource(R.drawable.common_chevron),
                contentDescription = null,
                modifier = Modifier.width(7.dp),
                colorFilter = ColorFilter.tint(GrassColors.mutedIconColor),
            )
        }
    }
}

/**
 * Single-line input row. The caller must store each onValueChange result and pass it back as
 * value, or typed text will not appear. onFocus is optional and runs when the field gains focus.
 */
@Composable
internal fun CommonFormRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onFocus: (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(77.dp),
                color = GrassColors.formLabelColor,
                fontSize = 15.sp,
            )
            // onFocusChanged reports every focus state change. The isFocused check limits the
            // callback to gaining focus, so losing focus calls nothing, and a null onFocus is
            // never called.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) onFocus?.invoke()
                    },
                textStyle = TextStyle(color = GrassColors.primaryTextColor, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows whenever value is blank, so a whitespace-only
                        // value such as " " still shows the placeholder behind the spaces.
                        if (value.isBlank()) {
                            Text(
                                text = placeholder,
                                color = GrassColors.mutedTextColor,
                                fontSize = 15.sp,
                            )
                        }
                        // inner() draws the editable text and cursor. It comes after the
                        // placeholder so it is drawn on top in the same start-aligned Box.
                        inner()
                    }
                },
            )
        }
        // Divider drawn in the background colour, inset 15dp from the start to align with the
        // label text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp)
                .height(1.dp)
                .background(GrassColors.backgroundColor),
        )
    }
}

/**
 * The switch only reports the requested new state; it stays visually unchanged until the caller
 * passes the updated checked value.
 */
@Composable
internal fun CommonSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the row and pushes the switch to the trailing edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = GrassColors.formLabelColor,
            fontSize = 15.sp,
        )
        // The thumb colour is the same in both states, so only the track colour (theme or
        // disabled) shows the state. The unchecked border is made transparent.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = GrassColors.switchThumbColor,
                checkedTrackColor = GrassColors.themeColor,
                uncheckedThumbColor = GrassColors.switchThumbColor,
                uncheckedTrackColor = GrassColors.disabledControlColor,
                uncheckedBorderColor = GrassColors.transparentColor,
            ),
        )
    }
}

/**
 * Section heading 31dp high. errorText appears only when it is neither null nor blank.
 */
@Composable
internal fun CommonSectionLabel(text: String, errorText: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = GrassColors.formLabelColor,
            fontSize = 13.sp,
        )
        if (!errorText.isNullOrBlank()) {
            // The weighted Spacer pushes the error text to the trailing edge; with no error there
            // is no spacer and the label stays at the start.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = errorText,
                color = GrassColors.errorColor,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Read-only row that reports taps through onClick, for example to open a picker; placeholder
 * defaults to "请选择".
 */
@Composable
internal fun CommonValueRow(
    label: String,
    value: String,
    placeholder: String = "请选择",
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // clickable sits before padding, so the full-width 55dp row, including its 15dp insets,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(77.dp),
                color = GrassColors.formLabelColor,
                fontSize = 15.sp,
            )
            // A blank value shows the placeholder in the disabled text colour; for example, value
            // "" shows "请选择" dimmed, while "A" shows in the secondary colour.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) GrassColors.disabledTextColor else GrassColors.secondaryTextColor,
                fontSize = 15.sp,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp)
                .height(1.dp)
                .background(GrassColors.backgroundColor),
        )
    }
}

/**
 * Centred delete icon with a caption; the text defaults to "删除".
 */
@Composable
internal fun CommonDeleteAction(text: String = "删除", onClick: () -> Unit) {
    // grassPressScaleClickable comes after padding, so the 54dp gap above the icon is not part of
    // the tap area; it receives a pressed scale of 1.12f.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 54.dp)
            .grassPressScaleClickable(pressedScale = 1.12f, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription reuses the caption text for accessibility.
        Icon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = text,
            modifier = Modifier.size(20.dp),
            tint = GrassColors.themeColor,
        )
        Text(
            text = text,
            color = GrassColors.placeholderTextColor,
            fontSize = 10.5.sp,
        )
    }
}

/**
 * Circular checkbox whose checked state is owned by the caller; tapping only calls onClick.
 */
@Composable
internal fun CommonCheckCircle(checked: Boolean, onClick: () -> Unit) {
    // indication = null removes press feedback; remember keeps the same MutableInteractionSource
    // across recompositions. The 21dp box is the tap area for both drawn states.
    Box(
        modifier = Modifier
            .size(21.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // Checked state: a filled 20dp theme-coloured circle with a 13dp check mark in the
            // on-theme colour.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(GrassColors.themeColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = GrassColors.onThemeColor,
                )
            }
        } else {
            // Unchecked state: an unfilled 19dp ring with a 1.8dp theme-coloured border.
            Box(
                modifier = Modifier
                    .size(19.dp)
                    .border(1.8.dp, GrassColors.themeColor, CircleShape),
            )
        }
    }
}

/**
 * Single-choice chips. Each Pair is (id, label), and selected is compared with the id. If no id
 * matches, no chip is highlighted; duplicate ids would highlight every matching chip. Tapping a
 * chip sends its id, even if that chip is already selected.
 */
@Composable
internal fun CommonChoiceRow(
    label: String,
    choices: List<Pair<Int, String>>,
    selected: Int,
    onSelected: (Int) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(77.dp),
                color = GrassColors.formLabelColor,
                fontSize = 15.sp,
            )
            // The chips sit in a plain Row with no scrolling or wrapping, so they share whatever
            // width remains after the 77dp label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                choices.forEach { choice ->
                    val isSelected = selected == choice.first
                    // Modifier order matters: clip, background and border come before clickable so
                    // the ripple is clipped to the shape. Padding comes after, so the 16dp sides
                    // are inside the tap area.
                    Box(
                        modifier = Modifier
                            .height(32.dp)
                            .clip(GrassButtonDefaults.shape)
                            .background(if (isSelected) GrassColors.themeColor.copy(alpha = 0.12f) else GrassColors.surfaceColor)
                            .border(
                                width = 1.dp,
                                color = if (isSelected) GrassColors.themeColor else GrassColors.subtleBorderColor,
                                shape = GrassButtonDefaults.shape,
                            )
                            .clickable { onSelected(choice.first) }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A selected chip uses theme-coloured text over a 12% alpha theme
                        // background; unselected chips use the tertiary text colour on the surface
                        // colour.
                        Text(
                            text = choice.second,
                            color = if (isSelected) GrassColors.themeColor else GrassColors.tertiaryTextColor,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp)
                .height(1.dp)
                .background(GrassColors.backgroundColor),
        )
    }
}

@Composable
internal fun CommonAddButton(onClick: () -> Unit) {
    // Passes a pressed scale of 1.18f; the icon is the only content.
    GrassPressScaleButton(
        onClick = onClick,
        pressedScale = 1.18f,
    ) {
        // 16dp add icon announced as "新增".
        Icon(Icons.Rounded.Add, contentDescription = "新增", modifier = Modifier.size(16.dp))
    }
}

@Composable
internal fun CommonHint(text: String) {
    // Muted hint text with the same 15dp inset as the form rows.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 15.dp),
        color = GrassColors.mutedTextColor,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Square-cornered surface that stacks its content in a Column, so callers place rows directly
 * inside it.
 */
@Composable
internal fun CommonSection(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(0.dp), color = GrassColors.surfaceColor) {
        Column {
            content()
        }
    }
}

@Composable
internal fun CommonBottomSpace() {
    // Fixed 120dp empty gap.
    Spacer(modifier = Modifier.height(120.dp))
}

/**
 * Selected draws a filled theme background with on-theme text; unselected draws the surface colour
 * with a subtle border and primary text.
 */
@Composable
internal fun CommonBottomButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so any width or weight it supplies sizes the box,
    // and the height is then fixed at 50dp. The press effect uses a pressed scale of 1.03f.
    Box(
        modifier = modifier
            .height(50.dp)
            .grassPressScaleClickable(pressedScale = 1.03f, onClick = onClick)
            .clip(GrassButtonDefaults.shape)
            .background(if (selected) GrassColors.themeColor else GrassColors.surfaceColor)
            .border(
                width = 1.dp,
                color = if (selected) GrassColors.themeColor else GrassColors.subtleBorderColor,
                shape = GrassButtonDefaults.shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) GrassColors.onThemeColor else GrassColors.primaryTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
