/*
 * Shows the toast held by GrassToast's message flow as an animated card below the status bar, then
 * clears it after its duration. GrassToastHost collects the flow and starts a timer keyed on the
 * message id. It hands each non-null message to GrassToastContent, which picks an icon and colour
 * from the type. The timer ends by passing the captured id to GrassToast.dismiss, so the host and
 * GrassToast share the message state through that id.
 */
package com.renrira.grass.core.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Draws the toast GrassToast holds at the top of the screen and dismisses it once its duration
 * has passed; the next pop can show only after that.
 */
@Composable
fun GrassToastHost(modifier: Modifier = Modifier) {
    val message by GrassToast.message.collectAsState()

    // Keyed on the id, not the whole message. A message with a new id cancels the running timer
    // and starts a fresh one, while a recomposition with the same id leaves the running delay
    // alone.
    LaunchedEffect(message?.id) {
        val shown = message ?: return@LaunchedEffect
        delay(shown.durationMillis)
        // Dismisses by the id captured when the timer began, not by whatever message is current at
        // that moment.
        GrassToast.dismiss(shown.id)
    }

    // When message turns null, the old card slides up and fades out while the null target draws
    // nothing. A new message slides down from one full height above its place.
    AnimatedContent(
        targetState = message,
        modifier = modifier.statusBarsPadding().padding(top = 10.dp, start = 24.dp, end = 24.dp),
        transitionSpec = {
            (slideInVertically { -it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
        },
        contentAlignment = Alignment.TopCenter,
        label = "grass-toast",
    ) { shown ->
        if (shown != null) GrassToastContent(shown)
    }
}

@Composable
private fun GrassToastContent(message: GrassToastMessage) {
    // Normal gets no icon. Each other type pairs an icon with its colour, and the pair is unpacked
    // in the row below.
    val icon = when (message.type) {
        GrassToastType.Normal -> null
        GrassToastType.Success -> Icons.Rounded.CheckCircle to GrassColors.successColor
        GrassToastType.Warning -> Icons.Rounded.WarningAmber to GrassColors.warningColor
        GrassToastType.Error -> Icons.Rounded.ErrorOutline to GrassColors.errorColor
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.toastBackgroundColor,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { (asset, color) ->
                GrassIcon(asset = asset, contentDescription = null, color = color, modifier = Modifier.size(18.dp))
            }
            Text(text = message.text, color = GrassColors.toastContentColor, fontSize = 14.sp)
        }
    }
}
