package com.renrira.grass.core.design

import androidx.compose.ui.unit.dp

/**
 * Page-level spacing shared by list pages.
 */
object GrassLayout {
    /** Horizontal inset between the screen edge and page content. */
    val pageGutter = 11.dp
}
