/*
 * Gives a bottom padding equal to the bottom system-bar inset plus extraPadding, but never less
 * than minPadding: with an inset of 24dp, extra 8dp and a minimum of 16dp, the result is 32dp.
 */
@file:JvmName("GrassSafeAreaKt")

package com.renrira.grass.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

@Composable
fun grassBottomSafePadding(minPadding: Dp, extraPadding: Dp = 0.dp): Dp =
    maxOf(minPadding, GrassSafeArea.bottomDp + extraPadding)
