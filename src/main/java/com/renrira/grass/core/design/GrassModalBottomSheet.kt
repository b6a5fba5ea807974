/*
 * Shows a Grass-styled modal bottom sheet and adjusts the dialog and Activity windows around it.
 * GrassModalBottomSheet builds a GrassBottomSheet popup, shows it in a DisposableEffect, and
 * dismisses it when it leaves composition or is rebuilt. Each window helper saves window
 * attributes when its effect starts, applies its own system-bar, dim and layout settings, and
 * writes saved values back in onDispose. rememberGrassDialogScrimColor supplies a scrim color
 * whose alpha fades in from zero.
 */
package com.renrira.grass.core.design

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Grass 全局底部弹窗。
 *
 * GrassModalBottomSheet
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("TooManyFunctions")
@Composable
fun GrassModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    dragHandle: @Composable (() -> Unit)? = null,
    containerColor: Color = GrassColors.transparentColor,
    scrimColor: Color = GrassColors.scrimColor,
    tonalElevation: Float? = null,
    dismissible: Boolean = false,
    presentation: GrassBottomSheetPresentation = GrassBottomSheetPresentation.Floating,
    scrimDismissible: Boolean = true,
    showDragHandle: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Holding the latest callback and content in updated state lets the popup's lambdas call the
    // newest values without rebuilding the popup each time they change.
    val currentDismiss by androidx.compose.runtime.rememberUpdatedState(onDismissRequest)
    val currentContent by androidx.compose.runtime.rememberUpdatedState(content)
    // The popup is recreated only when one of these keys changes; parameters outside this list do
    // not rebuild it.
    val popup = androidx.compose.runtime.remember(
        containerColor,
        scrimColor,
        tonalElevation,
        dismissible,
        presentation,
        scrimDismissible,
        showDragHandle,
    ) {
        GrassBottomSheet(
            containerColor = containerColor,
            scrimColor = scrimColor,
            presentation = presentation,
            dismissOnScrim = scrimDismissible,
            onDismissRequest = { currentDismiss() },
            content = { _ ->
                currentContent()
            },
        )
    }
    // Keyed on the popup, so when it is rebuilt the old one is disposed, and so dismissed, before
    // the new one is shown.
    androidx.compose.runtime.DisposableEffect(popup) {
        popup.show()
        onDispose { popup.dismiss() }
    }
}

/**
 * 弹窗显示期间接管宿主窗口的系统栏样式，并在 Activity 状态栏区域叠加背景，销毁时恢复。
 */
@Composable
@Suppress("LongParameterList")
private fun GrassBottomSheetWindowChrome(
    containerColor: Color,
    scrimColor: Color,
) {
    val view = LocalView.current
    androidx.compose.runtime.DisposableEffect(view, containerColor, scrimColor) {
        // The dialog window is reached through the view's parent; outside a dialog it is null and
        // every window?. call below does nothing, though the Activity status overlay can still be
        // added.
        val host = view.parent as? DialogWindowProvider
        val window = host?.window
        val activity = view.context.findActivity()
        val activityDecor = activity?.window?.decorView
        // The container color is blended over the theme background color; the same value is used
        // for the dialog's status bar below.
        val statusOverlay = ColorDrawable(
            containerColor.compositeOver(GrassColors.backgroundColor).toArgb(),
        )
        // Height is the top status-bar inset of the Activity decor; it is 0 when there is no decor
        // or no insets yet, which skips the overlay.
        val statusBarHeightPx = activityDecor?.let { ViewCompat.getRootWindowInsets(it) }?.getInsets(
            WindowInsetsCompat.Type.statusBars(),
        )?.top ?: 0

        if (activityDecor != null && statusBarHeightPx > 0) {
            // Bounds use the decor's width at this moment and cover only the strip from the top
            // edge down to the status bar height.
            statusOverlay.setBounds(0, 0, activityDecor.width, statusBarHeightPx)
            activityDecor.overlay.add(statusOverlay)
        }

        // These are the values onDispose writes back, so they must be read before the changes
        // below.
        val previousNavigationColor = window?.navigationBarColor
        val previousStatusColor = window?.statusBarColor
        val previousDimAmount = window?.attributes?.dimAmount
        // With a null window this compares null with 0 and yields true, but the matching addFlags
        // in onDispose is then a no-op through the safe call.
        val hadDimFlag = window?.attributes?.flags?.and(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        ) != 0
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val previousLightNavigation = controller?.isAppearanceLightNavigationBars
        val previousLightStatus = controller?.isAppearanceLightStatusBars
        // Navigation bar contrast enforcement exists only from API 29 (Q), so below that nothing
        // is saved or restored.
        val previousContrast = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            window?.isNavigationBarContrastEnforced
        } else {
            null
        }
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, true) }
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0f)
        window?.statusBarColor = containerColor.compositeOver(GrassColors.backgroundColor).toArgb()
        window?.navigationBarColor = scrimColor.toArgb()

        // False asks for light-colored status bar icons regardless of theme; navigation bar icons
        // are dark only when the theme is light.
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = !GrassColors.isDarkTheme()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && window != null) {
            window.isNavigationBarContrastEnforced = false
        }

        onDispose {
            statusOverlay.let { it ->
                activityDecor?.overlay?.remove(it)
            }
            // Decor fitting is set back to false rather than to a saved value.
            window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
            previousNavigationColor?.let { window?.navigationBarColor = it }
            previousStatusColor?.let { window?.statusBarColor = it }
            previousDimAmount?.let { window?.setDimAmount(it) }
            if (hadDimFlag) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            previousLightStatus?.let { controller?.isAppearanceLightStatusBars = it }
            previousLightNavigation?.let {
                controller?.isAppearanceLightNavigationBars = it
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                previousContrast?.let {
                    window?.isNavigationBarContrastEnforced = it
                }
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until an Activity is found; any other Context
 * ends the walk with null.
 */
private tailrec fun android.content.Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * 弹窗遮罩颜色，进入时透明度从 0 渐变到目标值。
 * rememberGrassDialogScrimColor
 */
@Composable
fun rememberGrassDialogScrimColor(
    color: Color = GrassColors.scrimColor,
    animationDuration: Int = GRASS_SCRIM_ANIMATION_MILLIS,
): Color {
    // Starts false so the first frame has alpha 0; remember keeps it true across recompositions,
    // so the fade runs once per entry into composition.
    var visible by androidx.compose.runtime.remember { mutableStateOf(false) }

    // Flipping visible after the first composition moves the target to 1 and starts the tween.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        visible = true
    }

    val alpha = androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = animationDuration,
            easing = FastOutSlowInEasing,
        ),
        label = "grass-dialog-scrim",
    )

    // Scales the color's own alpha instead of replacing it: alpha 0.6 with an animated value of
    // 0.5 gives 0.3, ending at 0.6.
    return color.copy(alpha = color.alpha * alpha.value)
}

/**
 * 全局窗口遮罩。
 * GrassDialogWindowScrim
 */
@Composable
fun GrassDialogWindowScrim(color: Color) {
    val view = LocalView.current
    val host = view.parent as? DialogWindowProvider
    val window = host?.window

    // The Activity-level bars get the scrim color at both edges, with the dialog window passed as
    // outsideWindow, while the call below gives the dialog window's own bars transparent colors.
    GrassActivityOverlaySystemBars(
        enabled = true,
        topColor = color,
        bottomColor = color,
        lightNavigationBars = !GrassColors.isDarkTheme(),
        outsideWindow = window,
    )

    GrassWindowOverlaySystemBars(
        enabled = true,
        window = window,
        controllerView = view,
        topColor = GrassColors.transparentColor,
        bottomColor = GrassColors.transparentColor,
        lightNavigationBars = !GrassColors.isDarkTheme(),
    )

    androidx.compose.runtime.DisposableEffect(view, window) {
        if (window == null) {
            return@DisposableEffect onDispose { }
        }

        // Only dim amount, dim flag and window animations are saved and restored; the layout,
        // background and padding changes stay after disposal.
        val previousDimAmount = window.attributes.dimAmount
        val hadDimFlag = window.attributes.flags.and(WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
        val previousWindowAnimations = window.attributes.windowAnimations

        // Together these steps make the dialog window fill the screen with a transparent
        // background and no dimming, drawing behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        window.setBackgroundDrawable(ColorDrawable(GrassColors.transparentColor.toArgb()))
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.setPadding(0, 0, 0, 0)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
        // The attributes object is changed and then reassigned, because assigning
        // window.attributes is what applies the change to the window.
        window.attributes = window.attributes.apply {
            windowAnimations = 0
        }
        onDispose {
            window.setDimAmount(previousDimAmount)
            // Both branches set the flag explicitly because the effect and the SideEffect below
            // clear it while the scrim is active.
            if (hadDimFlag) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            window.attributes = window.attributes.apply {
                windowAnimations = previousWindowAnimations
            }
        }
    }

    // Runs after every successful composition, so dimming is cleared again on each recomposition,
    // not only when the effect keys change.
    androidx.compose.runtime.SideEffect {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0f)
    }
}
