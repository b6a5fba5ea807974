/*
 * Draws an animated success badge: an outline circle sweeps clockwise from the top, a filled disc
 * grows from the center, and then a check mark is stroked in the on-theme color. Three Animatable
 * progress values, each running from 0 to 1, are driven by one LaunchedEffect, and the Canvas
 * reads them while drawing so every frame reflects them. When playAnimation is false, all three
 * start at 1, so the final badge appears at once.
 */
package com.renrira.grass.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GrassSuccessAnimation(
    modifier: Modifier = Modifier,
    color: Color = GrassColors.infoColor,
    strokeWidth: Dp = 5.dp,
    playAnimation: Boolean = true,
) {
    // 不播放动画时直接显示最终状态
    val initialValue = if (playAnimation) 0f else 1f
    // Keyed on playAnimation, so flipping the flag replaces all three Animatables with fresh ones
    // at the new starting value.
    val circleProgress = remember(playAnimation) { Animatable(initialValue) }
    val fillProgress = remember(playAnimation) { Animatable(initialValue) }
    val checkProgress = remember(playAnimation) { Animatable(initialValue) }

    // The child launches run concurrently, so the stages overlap: the ring runs from 0 to 1200 ms,
    // the fill from 800 to 1600 ms, and the check from 1600 to 2200 ms.
    LaunchedEffect(playAnimation) {
        if (playAnimation) {
            launch {
                circleProgress.animateTo(
                    1f,
                    tween(1200, easing = FastOutSlowInEasing)
                )
            }
            launch {
                delay(800)
                fillProgress.animateTo(
                    1f,
                    tween(800, easing = FastOutSlowInEasing)
                )
            }
            launch {
                delay(1600)
                checkProgress.animateTo(
                    1f,
                    tween(600, easing = FastOutSlowInEasing)
                )
            }
        }
    }

    // Reading the Animatable values inside the draw block redraws the canvas on every animation
    // frame.
    Canvas(modifier = modifier) {
        val strokeWidthPx = strokeWidth.toPx()
        // Half the stroke lies outside the arc's path, so removing the full stroke width keeps it
        // inside the canvas: a 100 px canvas with a 5 px stroke gives radius 47.5, and the stroke
        // reaches exactly 50.
        val innerSize = size.minDimension - strokeWidthPx
        val radius = innerSize / 2f
        val center = Offset(size.width / 2f, size.height / 2f)

        // 1. 绘制填充背景
        if (fillProgress.value > 0) {
            drawCircle(
                color = color,
                radius = radius * fillProgress.value,
                center = center
            )
        }

        // 2. 绘制外圈动画
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 360f * circleProgress.value,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(innerSize, innerSize),
            style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round)
        )

        // 3. 绘制对号动画
        // 对号各点按画布宽高的比例定位
        val p1 = Offset(size.width * 0.27f, size.height * 0.52f)
        val p2 = Offset(size.width * 0.44f, size.height * 0.68f)
        val p3 = Offset(size.width * 0.74f, size.height * 0.34f)

        val d1 = (p2 - p1).getDistance()
        val d2 = (p3 - p2).getDistance()

        // On a 100×100 canvas, d1 ≈ 23.3 and d2 ≈ 45.3, so at progress 0.5 the length ≈ 34.3
        // covers the whole first stroke and about 24% of the second.
        val totalLength = d1 + d2
        val currentLength = totalLength * checkProgress.value

        if (currentLength > 0f) {
            // 绘制第一斜边
            val segmentProgress1 = (currentLength / d1).coerceIn(0f, 1f)
            val end1 = p1 + (p2 - p1) * segmentProgress1

            drawLine(
                color = GrassColors.onThemeColor,
                start = p1,
                end = end1,
                strokeWidth = strokeWidthPx,
                cap = StrokeCap.Round
            )

            // 绘制第二斜边
            if (currentLength > d1) {
                // Subtracting d1 makes the second stroke start only once the first stroke is
                // complete.
                val segmentProgress2 = ((currentLength - d1) / d2).coerceIn(0f, 1f)
                val end2 = p2 + (p3 - p2) * segmentProgress2

                drawLine(
                    color = GrassColors.onThemeColor,
                    start = p2,
                    end = end2,
                    strokeWidth = strokeWidthPx,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
