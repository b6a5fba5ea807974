/*
 * Shows a full-screen modal update prompt with a headline, release notes, an optional version
 * label and a slide-to-update control that calls onUpdate. canClose decides whether the prompt can
 * be left without updating: it adds a close button, lets dialog dismiss requests reach onDismiss,
 * and changes the card height and top padding. SlideToUpdate holds the drag distance in local
 * state. That one value both moves the thumb and widens the coloured fill behind it. Whether to
 * call onUnlocked is decided only when the drag ends.
 */
package com.renrira.grass.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassDialogWindowScrim
import com.renrira.grass.core.design.GrassPressScaleButton
import com.renrira.grass.core.design.rememberGrassDialogScrimColor
import kotlin.math.roundToInt

/**
 * When canClose is false there is no close button and dismiss requests are ignored, so the
 * slider's onUpdate is the only action the prompt offers.
 */
@Composable
fun VersionUpdatePopup(
    canClose: Boolean,
    latestVersion: String,
    releaseNotes: String,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content fill the whole window, so the scrim Box
    // below can cover the screen and centre the card itself.
    Dialog(
        onDismissRequest = { if (canClose) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The same remembered colour goes to both the window scrim and the full-size Box
        // background, so the area behind the card is tinted the same way by both.
        val windowScrimColor = rememberGrassDialogScrimColor(GrassColors.scrimColor)
        GrassDialogWindowScrim(windowScrimColor)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(windowScrimColor),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed height is 40dp taller when the close row is present, which keeps the space
            // left for the slider the same in both modes.
            Surface(
                modifier = Modifier
                    .width(290.dp)
                    .height(if (canClose) 405.dp else 365.dp),
                shape = RoundedCornerShape(20.dp),
                color = GrassColors.backgroundColor,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (canClose) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 11.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            GrassPressScaleButton(onClick = onDismiss) {
                                Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = GrassColors.primaryTextColor)
                            }
                        }
                    }
                    // Top padding drops from 30dp to 4dp when the close row is shown, because that
                    // row already supplies space above the headline.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 30.dp)
                            .padding(top = if (canClose) 4.dp else 30.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("更新App，体验", color = GrassColors.primaryTextColor, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        Text("最新版本", color = GrassColors.primaryTextColor, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        // A blank or whitespace-only releaseNotes falls back to a fixed default
                        // message, and at most three lines are shown.
                        Text(
                            text = releaseNotes.ifBlank { "我们优化了性能，并修复了部分问题。" },
                            modifier = Modifier.padding(top = 32.dp),
                            color = GrassColors.secondaryTextColor,
                            fontSize = 15.sp,
                            maxLines = 3,
                        )
                        // The version line is left out entirely for a blank version rather than
                        // showing a bare label.
                        if (latestVersion.isNotBlank()) {
                            Text(
                                text = "版本 $latestVersion",
                                modifier = Modifier.padding(top = 8.dp),
                                color = GrassColors.mutedTextColor,
                                fontSize = 12.sp,
                            )
                        }
                        // The weighted spacer takes up whatever height the text leaves, which pins
                        // the slider to the bottom of the card.
                        Spacer(Modifier.weight(1f))
                        SlideToUpdate(onUnlocked = onUpdate)
                    }
                }
            }
        }
    }
}

@Composable
private fun SlideToUpdate(onUnlocked: () -> Unit) {
    val density = LocalDensity.current
    // This is the drag range of the thumb: track 229dp minus thumb 41dp minus 5dp of inset on each
    // side gives 178dp. The thumb's right edge then stops 5dp short of the track's end.
    val maxOffset = with(density) { (229.dp - 41.dp - 10.dp).toPx() }
    // Offset is kept in pixels so it can be added directly to drag deltas. It is reset to 0
    // whenever a drag ends short of the threshold or is cancelled.
    var offset by remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .width(229.dp)
            .height(51.dp)
            .background(GrassColors.surfaceColor, RoundedCornerShape(26.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The fill is always 41dp wider than the offset, so at rest it sits exactly under the
        // thumb. At full drag it reaches 178 + 41 = 219dp.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 5.dp)
                .width(with(density) { (offset + 41.dp.toPx()).toDp() })
                .height(41.dp)
                .background(GrassColors.themeColor, RoundedCornerShape(24.dp)),
        )
        // The label is drawn after the fill and before the thumb, so it appears above the fill but
        // below the thumb.
        Text("滑动更新", color = GrassColors.primaryTextColor, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        // The offset is applied in the layout phase from the state value, so moving the thumb does
        // not recompose this Box.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 5.dp)
                .offset { IntOffset(offset.roundToInt(), 0) }
                .size(41.dp)
                .background(GrassColors.primaryTextColor, CircleShape)
                .pointerInput(maxOffset) {
                    // maxOffset is the pointerInput key, so the gesture handler restarts if
                    // density changes the pixel range. Each delta is clamped into 0..maxOffset.
                    // For example, with 178dp the release threshold is 0.92 × 178 ≈ 163.8dp.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Unlock only when dragged close to the end, otherwise snap back
                            if (offset >= maxOffset * 0.92f) onUnlocked() else offset = 0f
                        },
                        onDragCancel = { offset = 0f },
                    ) { _, dragAmount ->
                        offset = (offset + dragAmount).coerceIn(0f, maxOffset)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.ArrowForward, contentDescription = null, modifier = Modifier.size(17.dp), tint = GrassColors.inverseTextColor)
        }
    }
}
