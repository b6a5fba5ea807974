/*
 * Wraps content in a Material 3 theme built from GrassColors, calling
 * GrassColors.installTheme(darkTheme) before any of its colors are read. The same GrassColors
 * properties fill either a dark or a light color scheme. After each successful composition, a side
 * effect styles the host window's navigation bar and system bar icons. Inside MaterialTheme it
 * replaces LocalIndication and LocalRippleTheme with NoIndication and NoRippleTheme for all
 * content.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renrira.grass.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

import com.renrira.grass.core.design.GrassColors

/**
 * darkTheme defaults to the system setting, so callers pass it only to force one mode.
 */
@Composable
fun GrasscomposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Called ahead of every GrassColors read in this function, including the one inside the
    // SideEffect.
    GrassColors.installTheme(darkTheme)

    // Both branches fill identical slots from the same properties and differ only in the base
    // builder. Slots not listed keep that builder's own dark or light defaults.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = GrassColors.themeColor,
            onPrimary = GrassColors.onThemeColor,
            primaryContainer = GrassColors.themeLightColor,
            onPrimaryContainer = GrassColors.primaryTextColor,
            secondary = GrassColors.themeDarkColor,
            onSecondary = GrassColors.onThemeColor,
            secondaryContainer = GrassColors.successBackgroundColor,
            onSecondaryContainer = GrassColors.primaryTextColor,
            tertiary = GrassColors.priceColor,
            onTertiary = GrassColors.onThemeColor,
            background = GrassColors.backgroundColor,
            onBackground = GrassColors.primaryTextColor,
            surface = GrassColors.surfaceColor,
            onSurface = GrassColors.primaryTextColor,
            surfaceVariant = GrassColors.surfaceElevatedColor,
            onSurfaceVariant = GrassColors.secondaryTextColor,
            inverseSurface = GrassColors.primaryTextColor,
            inverseOnSurface = GrassColors.inverseTextColor,
            error = GrassColors.errorColor,
            onError = GrassColors.onErrorColor,
            outline = GrassColors.subtleBorderColor,
            outlineVariant = GrassColors.lineColor,
            scrim = GrassColors.scrimColor,
        )
    } else {
        lightColorScheme(
            primary = GrassColors.themeColor,
            onPrimary = GrassColors.onThemeColor,
            primaryContainer = GrassColors.themeLightColor,
            onPrimaryContainer = GrassColors.primaryTextColor,
            secondary = GrassColors.themeDarkColor,
            onSecondary = GrassColors.onThemeColor,
            secondaryContainer = GrassColors.successBackgroundColor,
            onSecondaryContainer = GrassColors.primaryTextColor,
            tertiary = GrassColors.priceColor,
            onTertiary = GrassColors.onThemeColor,
            background = GrassColors.backgroundColor,
            onBackground = GrassColors.primaryTextColor,
            surface = GrassColors.surfaceColor,
            onSurface = GrassColors.primaryTextColor,
            surfaceVariant = GrassColors.surfaceElevatedColor,
            onSurfaceVariant = GrassColors.secondaryTextColor,
            inverseSurface = GrassColors.primaryTextColor,
            inverseOnSurface = GrassColors.inverseTextColor,
            error = GrassColors.errorColor,
            onError = GrassColors.onErrorColor,
            outline = GrassColors.subtleBorderColor,
            outlineVariant = GrassColors.lineColor,
            scrim = GrassColors.scrimColor,
        )
    }
    // The View hosting this composition, whose context is used to reach the Activity window.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so window styling follows darkTheme
    // changes without extra keys.
    SideEffect {
        // Skipped in edit mode, such as the layout preview, where there is no real Activity window
        // to style.
        if (!view.isInEditMode) {
            // If the context chain holds no Activity, the effect returns early and leaves the
            // window untouched.
            val window = view.context.findActivity()?.window
                ?: return@SideEffect
            window.navigationBarColor = GrassColors.backgroundColor.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Light-appearance bars draw dark icons, so they are enabled only in light mode.
                // With darkTheme false, both status and navigation bars become true.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // Typography is the value from Type.kt, which customises only bodyLarge. Other text styles
    // keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography
    ) {
        // Nested inside MaterialTheme, so these values take precedence over any indication or
        // ripple theme it sets.
        CompositionLocalProvider(
            LocalIndication provides NoIndication,
            LocalRippleTheme provides NoRippleTheme,
            content = content,
        )
    }
}

/**
 * Follows baseContext through each ContextWrapper until an Activity is found, and returns null for
 * a Context that is neither. For example, a ContextThemeWrapper around an Activity returns that
 * Activity after one step.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
