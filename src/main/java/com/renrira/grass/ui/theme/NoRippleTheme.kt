/*
 * Supplies a RippleTheme whose color is transparent and whose alpha is zero for the pressed,
 * focused, dragged and hovered states, so no ripple is ever visible.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.renrira.grass.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.renrira.grass.core.design.GrassColors

internal object NoRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = GrassColors.transparentColor

    /**
     * Zero alpha hides the ripple by itself, and the transparent default color keeps it hidden
     * even if an alpha were raised.
     */
    @Composable
    override fun rippleAlpha(): RippleAlpha =
        RippleAlpha(
            pressedAlpha = 0f,
            focusedAlpha = 0f,
            draggedAlpha = 0f,
            hoveredAlpha = 0f,
        )
}
