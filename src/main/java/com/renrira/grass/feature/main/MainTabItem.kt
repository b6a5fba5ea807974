/*
 * Pairs a tab's display title with its vector icon, as a data class.
 */
package com.renrira.grass.feature.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MainTabItem(
    val title: String,
    val icon: ImageVector,
)
