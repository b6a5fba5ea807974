/*
 * Draws the stack of bottom sheets that GrassBottomSheetManager exposes as a state flow, one
 * full-screen layer per sheet in list order, so the last sheet paints above the rest and is
 * treated as the top. Each layer reads its sheet's visible flag and drives the scrim fade, the
 * slide in and out, and drag-to-dismiss from it. Back presses, scrim taps and swipes past the
 * threshold all end in requestDismiss. A private effect for dialog windows saves window flags, bar
 * colours and bar appearance, overrides them, and puts the saved values back on dispose.
 */
package com.renrira.grass.core.design

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.runtime.collectAsState
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

/**
 * Defaults to zero outside any sheet. Inside sheet content the window below provides zero
 * explicitly, so any outer value is hidden there.
 */
val LocalGrassBottomSheetManagedBottomInset = compositionLocalOf { 0.dp }

@Composable
fun GrassBottomSheetHost() {
    val sheets by GrassBottomSheetManager.sheets.collectAsState()
    // The top is the last list entry even while it is sliding out, so the scrim can stay on a
    // sheet that is leaving. Back, by contrast, looks for the last sheet that is still visible.
    val topSheetId = sheets.lastOrNull()?.id

    // Back dismisses only the top sheet still showing, one per press.
    BackHandler(enabled = sheets.isNotEmpty()) {
        sheets.lastOrNull { it.visible.value }?.requestDismiss()
    }

    // Keying by id keeps each window's remembered drag state and measured height attached to its
    // own sheet when sheets above or below it are added or removed.
    sheets.forEach { sheet ->
        key(sheet.id) {
            GrassBottomSheetWindow(
                sheet = sheet,
                isTop = topSheetId == sheet.id
            )
        }
    }
}

@Composable
private fun GrassBottomSheetWindow(
    sheet: GrassBottomSheet,
    isTop: Boolean
) {
    val visible by sheet.visible.collectAsState()
    val density = LocalDensity.current
    // Rebuilt when the id or density changes, which resets it to Visible. Worked example: with
    // anchors 0 and 1000px, a release past 1000 × 0.35 = 350px settles at Dismissed. At density 3,
    // a fling faster than 900dp × 3 = 2700px/s also settles there.
    val dragState = remember(sheet.id, density) {
        AnchoredDraggableState(
            initialValue = GrassBottomSheetDragValue.Visible,
            positionalThreshold = { distance ->
                distance * BOTTOM_SHEET_DISMISS_THRESHOLD_FRACTION
            },
            velocityThreshold = {
                with(density) { BOTTOM_SHEET_DISMISS_VELOCITY.toPx() }
            },
            snapAnimationSpec = tween<Float>(
                durationMillis = BOTTOM_SHEET_ANIMATION_MILLIS,
                easing = FastOutSlowInEasing
            ),
            decayAnimationSpec = exponentialDecay()
        )
    }
    // Stays 0 until the first measured height arrives from onSizeChanged. Until then the drag fade
    // below is held at 1.
    var sheetHeightPx by remember(sheet.id) { mutableIntStateOf(0) }
    val scrimVisibilityAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween<Float>(
            durationMillis = BOTTOM_SHEET_ANIMATION_MILLIS,
            easing = FastOutSlowInEasing
        ),
        label = "grass-bottom-sheet-scrim"
    )
    val dragOffset = dragState.offset
    // Worked example: with a height of 1000px and a drag offset of 350px, the fade is 1 − 0.35 =
    // 0.65. With a scrim alpha of 0.5 and a full visibility fade, the drawn alpha is 0.5 × 1 ×
    // 0.65 = 0.325. An offset is NaN until anchors exist, so it counts as no drag.
    val dragScrimAlpha = if (!sheet.swipeToDismiss || sheetHeightPx <= 0 || dragOffset.isNaN()) {
        1f
    } else {
        1f - (dragOffset / sheetHeightPx).coerceIn(0f, 1f)
    }
    val scrimColor = sheet.scrimColor.copy(
        alpha = sheet.scrimColor.alpha * (scrimVisibilityAlpha * dragScrimAlpha)
    )
    GrassActivityOverlaySystemBars(
        isTop,
        GrassColors.transparentColor,
        GrassColors.transparentColor,
        !GrassColors.isDarkTheme()
    )
    val nestedScrollConnection = remember(dragState) {
        GrassBottomSheetNestedScrollConnection(dragState)
    }

    // Waiting one frame makes the switch of visible to true arrive after the window's first frame.
    // AnimatedVisibility plays its enter slide only on a change, so setting the flag during the
    // first composition would show the sheet without that slide.
    LaunchedEffect(sheet.id) {
        withFrameNanos { }
        sheet.visible.value = true
    }

    // Runs when the drag settles. It checks the visible flag so a sheet already leaving is not
    // asked to dismiss again.
    LaunchedEffect(dragState.currentValue, sheet.swipeToDismiss) {
        if (
            sheet.swipeToDismiss &&
            dragState.currentValue == GrassBottomSheetDragValue.Dismissed &&
            sheet.visible.value
        ) {
            sheet.requestDismiss()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Only the top sheet paints this strip, in the background colour, over the bottom
        // safe-area height. It appears only when navigationMode is 0 and the inset is non-zero.
        if (isTop && GrassSafeArea.navigationMode == 0 && GrassSafeArea.bottomDp > 0.dp) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(GrassSafeArea.bottomDp)
                    .background(GrassColors.backgroundColor)
            )
        }

        // Full-screen layer behind the sheet. Lower sheets draw it transparent and keep it
        // disabled. The top sheet accepts taps only while visible and only when dismissOnScrim is
        // set.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (isTop) scrimColor else GrassColors.transparentColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = isTop && visible && sheet.dismissOnScrim
                ) {
                    sheet.requestDismiss()
                }
        )

        // Both slides use the full height of the content as their offset, so the sheet enters from
        // just below its resting place and leaves the same way.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .then(if (sheet.avoidIme) Modifier.imePadding() else Modifier),
            enter = slideInVertically(
                animationSpec = spring(
                    dampingRatio = BOTTOM_SHEET_ENTER_DAMPING_RATIO,
                    stiffness = BOTTOM_SHEET_ENTER_STIFFNESS
                ),
                initialOffsetY = { it }
            ),
            exit = slideOutVertically(
                animationSpec = tween(
                    durationMillis = BOTTOM_SHEET_ANIMATION_MILLIS,
                    easing = FastOutSlowInEasing
                ),
                targetOffsetY = { it }
            )
        ) {
            // Worked example: a fraction of 1.5 is clamped to 1, and 0.05 becomes 0.1. A null
            // fraction leaves the height to the content.
            val maxHeightModifier = sheet.maxHeightFraction?.let { fraction ->
                Modifier.fillMaxHeight(fraction.coerceIn(0.1f, 1f))
            } ?: Modifier
            val consumesNavigationBar = sheet.contentHandlesNavigationBar
            val bottomInset = if (consumesNavigationBar) 0.dp else GrassSafeArea.bottomDp
            // Worked example: a Floating sheet with a 24dp bottom inset and a navigationMode other
            // than 0 gets 24 + 6 + 8 = 38dp of bottom padding. If the content handles the
            // navigation bar itself, both insets drop to 0 and only 8dp remain.
            val buttonBarInset = if (consumesNavigationBar || GrassSafeArea.navigationMode == 0) {
                0.dp
            } else {
                6.dp
            }
            val containerModifier = when (sheet.presentation) {
                GrassBottomSheetPresentation.Floating -> Modifier.padding(
                    start = 12.dp,
                    top = 0.dp,
                    end = 12.dp,
                    bottom = bottomInset + buttonBarInset + 8.dp
                )
                GrassBottomSheetPresentation.EdgeAttached -> Modifier.padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = bottomInset + buttonBarInset
                )
            }
            // A reported radius of zero falls back to 28dp for the lower corners. The top corners
            // are fixed at 20dp.
            val bottomRadius = GrassSafeArea.bottomCornerRadiusDp.let { if (it > 0.dp) it else 28.dp }
            val cornerShape = RoundedCornerShape(
                topStart = 20.dp,
                topEnd = 20.dp,
                bottomEnd = bottomRadius,
                bottomStart = bottomRadius
            )
            val containerColor = when (sheet.presentation) {
                GrassBottomSheetPresentation.Floating -> GrassColors.bottomSheetColor.copy(alpha = 0.95f)
                GrassBottomSheetPresentation.EdgeAttached -> sheet.containerColor
            }
            // These modifiers sit after the container padding, so the height reported by
            // onSizeChanged excludes that padding. They sit before the clip and background, so the
            // clipped surface moves with the drag offset.
            val dragModifier = if (sheet.swipeToDismiss) {
                Modifier
                    .onSizeChanged { size ->
                        if (size.height > 0) {
                            sheetHeightPx = size.height
                            // Dismissed is anchored one sheet height below rest. Each size change
                            // re-anchors the drag. Zero heights are skipped so that both anchors
                            // never sit at 0.
                            dragState.updateAnchors(
                                DraggableAnchors {
                                    GrassBottomSheetDragValue.Visible at 0f
                                    GrassBottomSheetDragValue.Dismissed at size.height.toFloat()
                                }
                            )
                        }
                    }
                    .nestedScroll(nestedScrollConnection)
                    .offset {
                        // The offset reads NaN before the first anchors are set. It is drawn as 0
                        // then, so the sheet does not jump during its first layout.
                        val y = dragState.offset.let { if (it.isNaN()) 0 else it.roundToInt() }
                        IntOffset(0, y)
                    }
                    .anchoredDraggable(
                        state = dragState,
                        orientation = Orientation.Vertical
                    )
            } else {
                Modifier
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(maxHeightModifier)
                    .then(containerModifier)
                    .then(dragModifier)
                    .clip(cornerShape)
                    .background(containerColor)
                    .grassDismissKeyboardOnTap(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The sheet content receives itself as a parameter, so it can call requestDismiss
                // or read its own settings.
                CompositionLocalProvider(LocalGrassBottomSheetManagedBottomInset provides 0.dp) {
                    sheet.content(this, sheet)
                }
            }
        }
    }
}

@Composable
private fun GrassBottomSheetWindowChrome(
    scrimColor: Color,
    navigationColor: Color
) {
    val view = LocalView.current
    // Keyed on view and both colours. A change disposes first, which restores the saved values,
    // then reapplies the overrides with the new inputs.
    DisposableEffect(view, scrimColor, navigationColor) {
        // Only a view placed directly in a dialog window yields a window here. Otherwise every
        // capture and override below is skipped through the null-safe calls.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        val oldStatusBar = dialogWindow?.statusBarColor
        val oldNavigationBar = dialogWindow?.navigationBarColor
        val oldDimAmount = dialogWindow?.attributes?.dimAmount
        // With no dialog window, null compared with 0 gives true. Disposal then never clears the
        // flag.
        val hadDimFlag = dialogWindow
            ?.attributes
            ?.flags
            ?.and(WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
        val oldDecorSystemUiVisibility = dialogWindow?.decorView?.systemUiVisibility
        val hadLayoutNoLimitsFlag = dialogWindow
            ?.attributes
            ?.flags
            ?.and(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0
        // Cutout mode and navigation contrast exist only from P and Q onward, so they are captured
        // as null on older releases and left alone at disposal.
        val oldCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialogWindow?.attributes?.layoutInDisplayCutoutMode
        } else {
            null
        }
        val insetsController = dialogWindow?.let {
            WindowCompat.getInsetsController(it, view)
        }
        val oldLightStatusBars = insetsController?.isAppearanceLightStatusBars
        val oldLightNavigationBars = insetsController?.isAppearanceLightNavigationBars
        val oldNavigationContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialogWindow?.isNavigationBarContrastEnforced
        } else {
            null
        }

        // 弹层窗口铺满屏幕，背景绘制到系统栏之后。
        dialogWindow?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
        dialogWindow?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dialogWindow?.let { window ->
                window.attributes = window.attributes?.apply {
                    layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
        }
        dialogWindow?.decorView?.setPadding(0, 0, 0, 0)
        @Suppress("DEPRECATION")
        val softDecorVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // The stable-layout and hide-navigation layout flags are added to the bits the decor view
        // already had, not put in their place.
        dialogWindow?.decorView?.systemUiVisibility =
            (oldDecorSystemUiVisibility ?: 0) or softDecorVisibility
        dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The scrim colour's alpha becomes the window's dim amount, so a fully transparent scrim
        // sets a dim of zero.
        dialogWindow?.setDimAmount(scrimColor.alpha)
        dialogWindow?.statusBarColor = GrassColors.transparentColor.toArgb()
        dialogWindow?.navigationBarColor = navigationColor.toArgb()
        insetsController?.isAppearanceLightStatusBars = false
        insetsController?.isAppearanceLightNavigationBars = !GrassColors.isDarkTheme()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialogWindow?.isNavigationBarContrastEnforced = false
        }

        // Only values that were actually read are restored. The two flags are cleared only when
        // they were absent before the overrides added them.
        onDispose {
            oldStatusBar?.let { dialogWindow?.statusBarColor = it }
            oldNavigationBar?.let { dialogWindow?.navigationBarColor = it }
            oldDimAmount?.let { dialogWindow?.setDimAmount(it) }
            if (hadDimFlag == false) {
                dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            if (oldDecorSystemUiVisibility != null) {
                dialogWindow?.decorView?.systemUiVisibility = oldDecorSystemUiVisibility
            }
            if (hadLayoutNoLimitsFlag == false) {
                dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && oldCutoutMode != null) {
                dialogWindow?.let { window ->
                    window.attributes = window.attributes?.apply {
                        layoutInDisplayCutoutMode = oldCutoutMode
                    }
                }
            }
            oldLightStatusBars?.let { insetsController?.isAppearanceLightStatusBars = it }
            oldLightNavigationBars?.let { insetsController?.isAppearanceLightNavigationBars = it }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && oldNavigationContrastEnforced != null) {
                dialogWindow?.isNavigationBarContrastEnforced = oldNavigationContrastEnforced
            }
        }
    }
}

/**
 * Walks the chain of wrapped base contexts until an Activity appears. It returns null once it
 * reaches a context that is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * This duration is shared by the drag snap, the scrim fade and the exit slide, so all three finish
 * together.
 */
private const val BOTTOM_SHEET_ANIMATION_MILLIS = 320
private const val BOTTOM_SHEET_ENTER_DAMPING_RATIO = 0.72f
private const val BOTTOM_SHEET_ENTER_STIFFNESS = 550f
private const val BOTTOM_SHEET_DISMISS_THRESHOLD_FRACTION = 0.35f
private val BOTTOM_SHEET_DISMISS_VELOCITY = 900.dp
