/*
 * Shows stacked popups that slide down from the top of the screen. GrassTopPopup builds a
 * ManagedGrassTopPopup, calls its show() when it enters composition and its dismiss() when it
 * leaves. GrassTopPopupHost reads GrassTopPopupManager.popups and draws one window per entry, in
 * list order, so the last entry is drawn above the others. Each window watches its popup's visible
 * flag: it sets the flag to true one frame after it first appears, and that flag drives both the
 * scrim fade and the slide of the surface.
 */
package com.renrira.grass.core.design

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Duration of the scrim fade, in milliseconds.
 */
internal const val TOP_POPUP_ANIMATION_MILLIS = 380L
@Composable
fun GrassTopPopup(
    onDismissRequest: () -> Unit,
    maxHeightFraction: Float = 0.72f,
    content: @Composable ColumnScope.() -> Unit
) {
    // These hold the latest lambdas, so the remembered popup always calls the current callbacks
    // without being rebuilt on each recomposition.
    val currentDismiss by rememberUpdatedState(onDismissRequest)
    val currentContent by rememberUpdatedState(content)
    // Keyed only on maxHeightFraction: changing it builds a new popup, and the DisposableEffect
    // below then dismisses the old one and shows the new one.
    val popup = remember(maxHeightFraction) {
        ManagedGrassTopPopup(
            maxHeightFraction = maxHeightFraction,
            onDismissRequest = { currentDismiss() },
            content = { currentContent(this) }
        )
    }

    // The popup lives only while this call is in composition; it is also dismissed when the key of
    // popup changes.
    DisposableEffect(popup) {
        popup.show()
        onDispose {
            popup.dismiss()
        }
    }
}

@Composable
fun GrassTopPopupHost() {
    val popups by GrassTopPopupManager.popups.collectAsState()
    // Only the last popup in the list counts as topmost, so only its window turns on the overlay
    // system bar colors.
    val topmostId = popups.lastOrNull()?.id
    BackHandler(enabled = popups.isNotEmpty()) {
        // Uses the last popup whose visible flag is true, so any popup whose flag is false is
        // passed over.
        popups.lastOrNull { it.visible.value }?.requestDismiss()
    }
    popups.forEach { popup ->
        key(popup.id) {
            GrassTopPopupWindow(popup, isTopmost = popup.id == topmostId)
        }
    }
}

@Composable
private fun GrassTopPopupWindow(
    popup: ManagedGrassTopPopup,
    isTopmost: Boolean
) {
    val visible by popup.visible.collectAsState()
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(TOP_POPUP_ANIMATION_MILLIS.toInt(), easing = FastOutSlowInEasing),
        label = "grass-top-popup-scrim"
    )
    // A damping ratio below 1 lets the surface overshoot slightly before it settles; enter and
    // exit both use this spring.
    val popupOffsetSpec = spring<IntOffset>(
        dampingRatio = 0.72f,
        stiffness = 400f
    )
    val interactionSource = remember { MutableInteractionSource() }
    GrassActivityOverlaySystemBars(
        enabled = isTopmost,
        topColor = GrassColors.transparentColor,
        bottomColor = GrassColors.transparentColor,
        lightNavigationBars = !GrassColors.isDarkTheme()
    )

    LaunchedEffect(popup.id) {
        // Wait one frame so the enter animation starts from the hidden state.
        withFrameNanos { }
        popup.visible.value = true
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // A full-screen scrim with no ripple; tapping it asks the popup to close.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(popup.scrimColor.copy(alpha = popup.scrimColor.alpha * scrimAlpha))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = popup::requestDismiss
                )
        )
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.TopCenter),
            enter = slideInVertically(
                animationSpec = popupOffsetSpec,
                initialOffsetY = { -it }
            ),
            exit = slideOutVertically(
                animationSpec = popupOffsetSpec,
                targetOffsetY = { -it }
            )
        ) {
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp)
                    .fillMaxWidth()
                    .heightIn(max = (screenHeightDp * popup.maxHeightFraction).dp)
                    .grassDismissKeyboardOnTap(),
                shape = RoundedCornerShape(14.dp),
                color = GrassColors.popupSurfaceColor,
                shadowElevation = 0.dp
            ) {
                Column {
                    popup.content(this)
                }
            }
        }
    }
}
