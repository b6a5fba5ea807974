/*
 * Icon button that copies a given string to the clipboard and then calls ToastTopUtil.pop. It
 * draws the common_copy drawable tinted with GrassColors.mutedIconColor, and its clickable has no
 * ripple indication.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renrira.grass.R

@Composable
fun GrassCopyButton(
    content: String,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp
) {
    // Blank content, such as "  ", renders nothing at all.
    if (content.isBlank()) return

    val clipboardManager = LocalClipboardManager.current
    // Remembered so the same interaction source survives recomposition. Because it is passed with
    // a null indication, presses show no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Image(
        painter = painterResource(id = R.drawable.common_copy),
        contentDescription = "复制",
        modifier = modifier
            .size(size)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                clipboardManager.setText(AnnotatedString(content))
                ToastTopUtil.pop("已复制", true)
            },
        colorFilter = ColorFilter.tint(GrassColors.mutedIconColor)
    )
}
