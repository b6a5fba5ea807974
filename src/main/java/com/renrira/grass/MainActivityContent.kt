/*
 * Stores a composable lambda that renders GrassApp, so the whole UI can be passed around as one
 * value.
 */
package com.renrira.grass

import androidx.compose.runtime.Composable

internal val mainActivityContent: @Composable () -> Unit = {
    GrassApp()
}
