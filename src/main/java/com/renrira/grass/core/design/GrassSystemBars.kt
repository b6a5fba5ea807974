/*
 * Colours the status and navigation bar areas of a window by drawing coloured drawables on the
 * decor view's overlay, while the window's own bar backgrounds are made transparent. The
 * activity-level composable finds the hosting Activity from the Compose view's context and hands
 * its window to the window-level composable. That composable saves the window's bar colours and
 * appearance flags, installs the overlays and a layout listener, and restores the saved state on
 * disposal. Colours are pushed after each composition, and bounds are recomputed from root insets,
 * the stored safe-area size and, when given, an outside window's on-screen position.
 */
package com.renrira.grass.core.design

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

const val GRASS_SCRIM_ANIMATION_MILLIS = 320

/**
 * If no Activity is found in the context chain, the window passed on is null and the delegate
 * installs nothing.
 */
@Composable
fun GrassActivityOverlaySystemBars(
    enabled: Boolean,
    topColor: Color,
    bottomColor: Color = topColor,
    lightNavigationBars: Boolean = !GrassColors.isDarkTheme(),
    outsideWindow: Window? = null
) {
    val view = LocalView.current
    val activity = view.context.findGrassActivity()
    GrassWindowOverlaySystemBars(
        enabled = enabled,
        window = activity?.window,
        controllerView = view,
        topColor = topColor,
        bottomColor = bottomColor,
        lightNavigationBars = lightNavigationBars,
        outsideWindow = outsideWindow
    )
}

@Composable
fun GrassWindowOverlaySystemBars(
    enabled: Boolean,
    window: Window?,
    controllerView: View,
    topColor: Color,
    bottomColor: Color = topColor,
    lightNavigationBars: Boolean = !GrassColors.isDarkTheme(),
    outsideWindow: Window? = null
) {
    // Keyed on the window, so a new window gets fresh drawables; they are also effect keys, so the
    // old effect's onDispose removes the previous ones first.
    val topOverlay = remember(window) { ColorDrawable(GrassColors.transparentColor.toArgb()) }
    val bottomOverlay = remember(window) { ColorDrawable(GrassColors.transparentColor.toArgb()) }
    val outsideTopOverlay = remember(window) { ColorDrawable(GrassColors.transparentColor.toArgb()) }
    val outsideBottomOverlay = remember(window) { ColorDrawable(GrassColors.transparentColor.toArgb()) }

    // The colours are deliberately not keys: a colour change is applied by the SideEffect below
    // without tearing down and reinstalling the overlays.
    DisposableEffect(
        window,
        controllerView,
        enabled,
        outsideWindow,
        topOverlay,
        bottomOverlay,
        outsideTopOverlay,
        outsideBottomOverlay
    ) {
        // Nothing is changed when disabled or windowless, so the dispose block has nothing to
        // undo.
        if (!enabled || window == null) onDispose { }
        else {
            val decor = window.decorView
            // Captured before any mutation so onDispose restores exactly what was there; the
            // divider and contrast values exist only on newer API levels and stay null otherwise.
            val previousStatusBarColor = window.statusBarColor
            val previousNavigationBarColor = window.navigationBarColor
            val previousNavigationDividerColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.navigationBarDividerColor else null
            val insetsController = WindowCompat.getInsetsController(window, controllerView)
            val previousLightStatusBars = insetsController.isAppearanceLightStatusBars
            val previousLightNavigationBars = insetsController.isAppearanceLightNavigationBars
            val previousNavigationContrast = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced else null

            // Keep the window edge-to-edge but suppress its own system-bar scrims;
            // the overlays provide the visible backdrop.
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = GrassColors.transparentColor.toArgb()
            window.navigationBarColor = GrassColors.transparentColor.toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.navigationBarDividerColor = GrassColors.transparentColor.toArgb()
            // Status bar icons are always set to the non-light appearance, whatever topColor is;
            // only the navigation bar appearance follows the caller.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = lightNavigationBars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false

            decor.overlay.add(topOverlay)
            decor.overlay.add(bottomOverlay)
            if (outsideWindow != null) {
                decor.overlay.add(outsideTopOverlay)
                decor.overlay.add(outsideBottomOverlay)
            }
            // Bar heights and decor size can change after rotation or inset changes, so bounds are
            // recomputed on every decor layout.
            val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                decor.updateGrassSystemBarOverlayBounds(topOverlay, bottomOverlay, outsideWindow, outsideTopOverlay, outsideBottomOverlay)
            }
            decor.addOnLayoutChangeListener(layoutListener)
            // Initial sizing, because the listener only fires on the next layout pass.
            decor.updateGrassSystemBarOverlayBounds(topOverlay, bottomOverlay, outsideWindow, outsideTopOverlay, outsideBottomOverlay)

            // The listener is removed first so no bounds update runs against overlays that are
            // being detached.
            onDispose {
                decor.removeOnLayoutChangeListener(layoutListener)
                decor.overlay.remove(topOverlay)
                decor.overlay.remove(bottomOverlay)
                decor.overlay.remove(outsideTopOverlay)
                decor.overlay.remove(outsideBottomOverlay)
                window.statusBarColor = previousStatusBarColor
                window.navigationBarColor = previousNavigationBarColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) previousNavigationDividerColor?.let { window.navigationBarDividerColor = it }
                insetsController.isAppearanceLightStatusBars = previousLightStatusBars
                insetsController.isAppearanceLightNavigationBars = previousLightNavigationBars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) previousNavigationContrast?.let { window.isNavigationBarContrastEnforced = it }
            }
        }
    }

    // Runs after every successful composition, so new colours take effect immediately; invalidate
    // requests a redraw of the decor so the overlay shows them.
    SideEffect {
        if (enabled && window != null) {
            topOverlay.color = topColor.toArgb()
            bottomOverlay.color = bottomColor.toArgb()
            outsideTopOverlay.color = topColor.toArgb()
            outsideBottomOverlay.color = bottomColor.toArgb()
            window.decorView.updateGrassSystemBarOverlayBounds(topOverlay, bottomOverlay, outsideWindow, outsideTopOverlay, outsideBottomOverlay)
            window.decorView.invalidate()
        }
    }
}

/**
 * In normal mode, strips cover the top and bottom bar areas. With an outside window, they cover
 * the parts of this decor above and below that window.
 */
private fun View.updateGrassSystemBarOverlayBounds(
    top: ColorDrawable,
    bottom: ColorDrawable,
    outsideWindow: Window?,
    outsideTop: ColorDrawable,
    outsideBottom: ColorDrawable
) {
    // Insets are null before the view is attached; the heights then fall back to 0 and the
    // safe-area size decides.
    val insets = ViewCompat.getRootWindowInsets(this)
    val topInset = insets?.getInsets(
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()
    )?.top ?: 0
    val bottomInset = insets?.getInsets(
        WindowInsetsCompat.Type.navigationBars()
    )?.bottom ?: 0

    // Use the larger of the runtime inset and the stored safe-area size.
    val topHeight = maxOf(topInset, GrassSafeArea.topPx)
    val bottomHeight = maxOf(bottomInset, GrassSafeArea.bottomPx)

    if (outsideWindow == null) {
        top.setBounds(0, 0, width, topHeight)
        // coerceAtLeast keeps the strip's top edge non-negative if the decor is shorter than the
        // bar height.
        bottom.setBounds(0, (height - bottomHeight).coerceAtLeast(0), width, height)
        outsideTop.setBounds(0, 0, 0, 0)
        outsideBottom.setBounds(0, 0, 0, 0)
    } else {
        // Outside mode: this decor's own bar strips are collapsed to empty bounds.
        top.setBounds(0, 0, 0, 0)
        bottom.setBounds(0, 0, 0, 0)
        val current = IntArray(2)
        val outside = IntArray(2)
        getLocationOnScreen(current)
        outsideWindow.decorView.getLocationOnScreen(outside)
        // Example: this decor at screen y 0 and height 2000, outside window at y 300 and height
        // 1000, gives 300 and 1300, so the strips span 0..300 and 1300..2000; the clamps keep both
        // strips inside this decor.
        val outsideTopPx = (outside[1] - current[1]).coerceIn(0, height)
        val outsideBottomPx = (outsideWindow.decorView.height + outsideTopPx).coerceIn(outsideTopPx, height)
        outsideTop.setBounds(0, 0, width, outsideTopPx)
        outsideBottom.setBounds(0, outsideBottomPx, width, height)
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity appears; returns null when the chain ends at a
 * context that is not a wrapper.
 */
fun Context.findGrassActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
