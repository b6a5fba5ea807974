/*
 * Shows a right-top popup that grows out of a small rounded box into a panel, dims the screen
 * behind it, and shrinks back when dismissed. GrassRightTopPopup builds a
 * ManagedGrassRightTopPopup, calls show() on it when it enters composition and dismiss() when it
 * leaves. GrassRightTopPopupHost collects GrassRightTopPopupManager.popups and draws one window
 * per entry, last entry on top. Each window keys its size, corner, position and fades to the
 * popup's visible flow, which the window sets to true itself one frame after it first appears.
 */
package com.renrira.grass.core.design

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos

/**
 * Shared by the exit tween and by the top-offset, scrim and content fades in both directions.
 */
private const val RIGHT_TOP_POPUP_ANIMATION_MILLIS = 320
/**
 * A damping ratio below 1 lets the enter spring overshoot a little before it settles.
 */
private const val RIGHT_TOP_POPUP_ENTER_DAMPING_RATIO = 0.72f
private const val RIGHT_TOP_POPUP_ENTER_STIFFNESS = 550f

@Composable
fun GrassRightTopPopup(
    onDismissRequest: () -> Unit,
    initialSize: DpSize = DpSize(40.dp, 40.dp),
    widthFraction: Float = 0.7f,
    height: Dp = 420.dp,
    topOffset: Dp = 50.dp,
    endOffset: Dp = 13.dp,
    initialTopOffset: Dp = topOffset,
    scrimColor: Color = GrassColors.scrimColor,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The latest lambdas are read through state so that new lambdas do not rebuild the popup; the
    // remember keys below leave them out.
    val currentOnDismissRequest by androidx.compose.runtime.rememberUpdatedState(onDismissRequest)
    val currentContent by androidx.compose.runtime.rememberUpdatedState(content)
    // Changing any key builds a new popup, so the DisposableEffect dismisses the old one and shows
    // the new one.
    val popup = remember(
        initialSize,
        widthFraction,
        height,
        topOffset,
        endOffset,
        initialTopOffset,
        scrimColor,
    ) {
        ManagedGrassRightTopPopup(
            initialSize = initialSize,
            widthFraction = widthFraction.coerceIn(0.2f, 1f),
            height = height,
            topOffset = topOffset,
            endOffset = endOffset,
            initialTopOffset = initialTopOffset,
            scrimColor = scrimColor,
            onDismissRequest = { currentOnDismissRequest() },
            content = { currentContent() },
        )
    }

    DisposableEffect(popup) {
        popup.show()
        onDispose {
            popup.dismiss()
        }
    }
}

@Composable
fun GrassRightTopPopupHost() {
    val popups by GrassRightTopPopupManager.popups.collectAsState()
    // The last entry in the list counts as the top window; only it gets the scrim, the
    // tap-to-dismiss and the system bar overlay.
    val topPopup = popups.lastOrNull()

    // Back dismisses only the topmost popup still showing, one per press.
    BackHandler(enabled = popups.isNotEmpty()) {
        popups.lastOrNull { it.visible.value }?.requestDismiss()
    }

    popups.forEach { popup ->
        key(popup.id) {
            GrassRightTopPopupWindow(
                popup = popup,
                isTop = topPopup?.id == popup.id,
            )
        }
    }
}

@Composable
private fun GrassRightTopPopupWindow(
    popup: ManagedGrassRightTopPopup,
    isTop: Boolean,
) {
    val visible by popup.visible.collectAsState()
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    // For example, a 400dp-wide screen with fraction 0.7 gives a target width of 280dp.
    val targetWidth = screenWidth * popup.widthFraction
    // Entering uses a spring, so size and corner bounce slightly; leaving uses a plain tween so
    // the shrink ends cleanly.
    val animationSpec = if (visible) {
        spring<Dp>(
            dampingRatio = RIGHT_TOP_POPUP_ENTER_DAMPING_RATIO,
            stiffness = RIGHT_TOP_POPUP_ENTER_STIFFNESS,
        )
    } else {
        tween<Dp>(
            durationMillis = RIGHT_TOP_POPUP_ANIMATION_MILLIS,
            easing = FastOutSlowInEasing,
        )
    }
    val animatedWidth by animateDpAsState(
        targetValue = if (visible) targetWidth else popup.initialSize.width,
        animationSpec = animationSpec,
        label = "grass-right-popup-width",
    )
    val animatedHeight by animateDpAsState(
        targetValue = if (visible) popup.height else popup.initialSize.height,
        animationSpec = animationSpec,
        label = "grass-right-popup-height",
    )
    // The vertical offset always uses a tween, so the panel never overshoots its position.
    val animatedTopOffset by animateDpAsState(
        targetValue = if (visible) popup.topOffset else popup.initialTopOffset,
        animationSpec = tween(
            durationMillis = RIGHT_TOP_POPUP_ANIMATION_MILLIS,
            easing = FastOutSlowInEasing,
        ),
        label = "grass-right-popup-top",
    )
    val animatedCorner by animateDpAsState(
        targetValue = if (visible) {
            20.dp
        } else {
            // Half the smaller side makes the collapsed shape a circle or pill: a 40x40dp start
            // gives a 20dp radius.
            minOf(popup.initialSize.width, popup.initialSize.height) / 2f
        },
        animationSpec = animationSpec,
        label = "grass-right-popup-corner",
    )
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = RIGHT_TOP_POPUP_ANIMATION_MILLIS,
            easing = FastOutSlowInEasing,
        ),
        label = "grass-right-popup-scrim",
    )
    // On enter, the content fades in 70ms after the surface starts growing; on exit it fades out
    // at once.
    val contentAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = RIGHT_TOP_POPUP_ANIMATION_MILLIS,
            delayMillis = if (visible) 70 else 0,
            easing = FastOutSlowInEasing,
        ),
        label = "grass-right-popup-content",
    )

    // Only the top window passes enabled = true, and light navigation bars are requested only
    // outside dark theme.
    GrassActivityOverlaySystemBars(
        enabled = isTop,
        topColor = GrassColors.transparentColor,
        bottomColor = GrassColors.transparentColor,
        lightNavigationBars = !GrassColors.isDarkTheme(),
    )

    // Wait one frame so the enter animation starts from the initial size.
    LaunchedEffect(popup.id) {
        withFrameNanos {}
        popup.visible.value = true
    }

    val interactionSource = remember { MutableInteractionSource() }

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isTop) {
                        // The scrim colour's own alpha is scaled by the animation: a 0.5-alpha
                        // scrim halfway through shows at 0.25.
                        popup.scrimColor.copy(alpha = popup.scrimColor.alpha * scrimAlpha)
                    } else {
                        // Lower windows draw no scrim, so the dimming does not stack.
                        GrassColors.transparentColor
                    },
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = isTop && visible,
                    onClick = popup::requestDismiss,
                ),
        )

        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = animatedTopOffset, end = popup.endOffset)
                .width(animatedWidth)
                .height(animatedHeight)
                .clipToBounds()
                .grassDismissKeyboardOnTap(),
            shape = RoundedCornerShape(animatedCorner),
            color = GrassColors.popupSurfaceColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(contentAlpha),
                content = popup.content,
            )
        }
    }
}
