/*
 * Adds a press-to-scale click behaviour and a fixed-size button built on it. The modifier creates
 * one remembered interaction source that both handles clicks and reports the pressed state. That
 * state picks a target scale, a spring animation eases toward it, and a graphics layer applies the
 * animated value. The button sizes a centred box and applies the modifier.
 */
package com.renrira.grass.core.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * @param pressedScale 按下时缩放比例
 *
 * 标准：normal 1.0，pressed 放大到 [pressedScale]，spring(0.65, 550) 回弹。
 */
fun Modifier.grassPressScaleClickable(
    onClick: () -> Unit,
    pressedScale: Float,
    enabled: Boolean = true,
): Modifier =
    composed {
        // The same source is passed to clickable below, so the presses it records are what
        // collectIsPressedAsState observes.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        // A disabled element stays at 1f even while pressed. With the default 1.2f, an enabled
        // press targets 1.2f and release targets 1f again.
        val targetScale = if (enabled && isPressed) pressedScale else 1f
        val scale by animateFloatAsState(
            targetValue = targetScale,
            animationSpec = spring(
                dampingRatio = 0.65f,
                stiffness = 550f,
            ),
            label = "grassPressScale",
        )
        // graphicsLayer scales only the drawn content, so layout size is unchanged. Indication is
        // null, leaving scaling as the only press feedback.
        this
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
    }

@Composable
fun GrassPressScaleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pressedScale: Float = 1.2f,
    size: Dp = 48.dp,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The size is fixed at 48.dp by default before the press-scale modifier is applied, and the
    // content is centred in it.
    Box(
        modifier = modifier
            .size(size)
            .grassPressScaleClickable(
                onClick = onClick,
                pressedScale = pressedScale,
                enabled = enabled,
            ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
