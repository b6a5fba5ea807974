/*
 * Builds the header rows for bottom sheets: a title row with a close button at the end, and a
 * selection row with close at the start, a centered title and a confirm button at the end. Both
 * rows are a full-width 62dp Box with 12dp side padding that stacks its children by alignment. The
 * title text gets side padding so that it does not run under the buttons. Both buttons hand the
 * caller's callback to GrassPressScaleButton.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

@Composable
fun GrassBottomSheetHeader(
    title: String = "",
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
) {
    // Box overlays children rather than laying them in a row, so the title and button share the
    // same space and only padding keeps them apart.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(62.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The default empty title skips the Text entirely, leaving just the close button.
        if (title.isNotEmpty()) {
            Text(
                modifier = if (centered) {
                    // Equal 48dp on both sides keeps the text centered on the whole row while
                    // still clearing the close button on the right.
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 48.dp)
                } else {
                    // The 52dp end padding reserves room for the close button. The text sizes to
                    // its content and is kept to one line.
                    Modifier.padding(start = 4.dp, end = 52.dp)
                },
                text = title,
                color = GrassColors.primaryTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                maxLines = 1,
            )
        }

        // Declared after the title, so it is drawn above the text where the two overlap.
        GrassBottomSheetCloseButton(
            modifier = Modifier.align(Alignment.CenterEnd),
            onClick = onClose,
        )
    }
}

@Composable
fun GrassBottomSheetSelectionHeader(
    title: String = "",
    onClose: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(62.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Mirrors the plain header: here the close button sits at the start, and the end is left
        // for confirm.
        GrassBottomSheetCloseButton(
            modifier = Modifier.align(Alignment.CenterStart),
            onClick = onClose,
        )

        if (title.isNotEmpty()) {
            // The 56dp on both sides clears the buttons at each edge while keeping the title
            // centered on the row.
            Text(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 56.dp),
                text = title,
                color = GrassColors.primaryTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }

        GrassBottomSheetConfirmButton(
            modifier = Modifier.align(Alignment.CenterEnd),
            onClick = onConfirm,
        )
    }
}

@Composable
fun GrassBottomSheetCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GrassPressScaleButton(
        modifier = modifier,
        onClick = onClick,
    ) {
        // The icon is a fixed 15dp square. The content description is its accessibility label.
        GrassIcon(
            asset = GrassIcons.Close,
            contentDescription = "关闭",
            color = GrassColors.primaryTextColor,
            modifier = Modifier
                .width(15.dp)
                .height(15.dp),
        )
    }
}

@Composable
fun GrassBottomSheetConfirmButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GrassPressScaleButton(
        modifier = modifier,
        onClick = onClick,
    ) {
        // Uses the theme color rather than the primary text color, so the confirm action stands
        // apart from the close icon.
        Text(
            text = "确定",
            color = GrassColors.themeColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
