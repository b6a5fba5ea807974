/*
 * Shows a full-screen offline overlay whenever GrassNetworkState.showOffline is true, with an
 * animated dot mark, two lines of text and a retry button. The host composable reads that flag on
 * each recomposition and adds nothing to the tree when it is false. The retry tap checks
 * connectivity at that moment through the passed Context. OfflineDotMark runs one looping progress
 * value, and the two easing helpers at the end shape each dot's path from it.
 */
package com.renrira.grass.core.design

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.network.GrassNetworkState
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GrassNoInternetConnectionHost(
    context: Context,
) {
    // Collecting the flag as state makes the overlay appear or vanish by recomposition whenever
    // GrassNetworkState emits a new value.
    if (!GrassNetworkState.showOffline.collectAsState().value) return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GrassColors.backgroundColor)
            // Swallows taps so nothing behind the overlay reacts
            .clickable {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            OfflineDotMark()
            Spacer(Modifier.height(20.dp))
            Text(
                text = "当前网络异常",
                color = GrassColors.offlineIllustrationColor,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "重新连接网络后继续",
                color = GrassColors.offlineDescriptionColor,
                fontSize = 19.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(38.dp))
            Box(
                modifier = Modifier
                    .width(180.dp)
                    .height(77.dp)
                    .clip(GrassButtonDefaults.shape)
                    .background(GrassColors.themeColor, GrassButtonDefaults.shape)
                    .clickable {
                        // Connectivity is checked at tap time, so the overlay stays up and only a
                        // top error toast appears while the device is still offline.
                        if (GrassNetworkState.isConnected(context)) {
                            GrassNetworkState.dismissOffline()
                        } else {
                            ToastTopUtil.pop("网络连接断开，请检查网络设置", isError = true)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "再试一次",
                    color = GrassColors.onThemeColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws six dots whose positions all come from one linear progress value from 0 to 1 that restarts
 * every 4870 ms.
 */
@Composable
private fun OfflineDotMark() {
    val transition = rememberInfiniteTransition(label = "offline-dots")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 4870,
                delayMillis = 0,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "offline-dot-progress",
    )

    // Six dots move from a ring to a horizontal line and back, each slightly staggered
    Canvas(modifier = Modifier.size(width = 132.dp, height = 68.dp)) {
        // The ring is an ellipse centred right of the middle, with horizontal radius eyeWidth and
        // vertical radius eyeHeight.
        val eyeCenter = Offset(size.width * 0.61f, size.height * 0.42f)
        val eyeWidth = size.width * 0.19f
        val eyeHeight = size.height * 0.31f
        val slashY = size.height * 0.88f
        // On the 68 dp tall canvas, 0.115 of the height gives a dot radius of about 7.8 dp.
        val dotRadius = size.height * 0.115f

        repeat(6) { index ->
            val angle = -Math.PI / 2 + index * Math.PI / 3
            val eyeDot = Offset(
                x = eyeCenter.x + cos(angle).toFloat() * eyeWidth,
                y = eyeCenter.y + sin(angle).toFloat() * eyeHeight,
            )
            val slashDot = Offset(
                x = size.width * (0.12f + index * 0.155f),
                y = slashY,
            )

            // Dot 5 lags by 0.06, so its return ends at 0.96 and every dot is back on the ring
            // before progress restarts.
            val delay = index * 0.012f
            // Each transition lasts 0.26 of the cycle; for dot 0 at progress 0.2, gatherProgress
            // is (0.2 - 0.07) / 0.26 = 0.5.
            val gatherProgress = ((progress - 0.07f - delay) / 0.26f).coerceIn(0f, 1f)
            val settleProgress = ((progress - 0.64f - delay) / 0.26f).coerceIn(0f, 1f)

            // Phases per dot are: hold on the ring, move to the line, hold on the line, move back,
            // hold on the ring again.
            val position = when {
                progress < 0.07f + delay -> eyeDot
                progress < 0.33f + delay -> {
                    // With gatherProgress 0.5, x has moved 0.875 of the way but y only 0.25,
                    // because y uses the raw value squared, so the path bends rather than running
                    // straight.
                    val t = easeOutCubic(gatherProgress)
                    Offset(
                        x = eyeDot.x + (slashDot.x - eyeDot.x) * t,
                        y = eyeDot.y + (slashDot.y - eyeDot.y) * gatherProgress * gatherProgress,
                    )
                }
                progress < 0.64f + delay -> slashDot
                progress < 0.90f + delay -> {
                    // The return uses the same eased t on both axes, so it follows a straight
                    // line.
                    val t = easeInOutCubic(settleProgress)
                    Offset(
                        x = slashDot.x + (eyeDot.x - slashDot.x) * t,
                        y = slashDot.y + (eyeDot.y - slashDot.y) * t,
                    )
                }
                else -> eyeDot
            }

            drawCircle(
                color = GrassColors.offlineIllustrationColor,
                radius = dotRadius,
                center = position,
            )
        }
    }
}

/**
 * Maps 0 to 0 and 1 to 1, rising fast at first, so 0.5 gives 0.875.
 */
private fun easeOutCubic(value: Float): Float = 1f - (1f - value) * (1f - value) * (1f - value)

/**
 * The two halves meet at 0.5, where both give 0.5, so the curve is continuous, and 1 gives 1.
 */
private fun easeInOutCubic(value: Float): Float =
    if (value < 0.5f) 4f * value * value * value else 1f - (-2f * value + 2f).let { it * it * it } / 2f
