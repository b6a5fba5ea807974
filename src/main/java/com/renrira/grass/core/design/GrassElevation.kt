/*
 * Holds three fixed elevation steps in dp, rising from 1 to 6.
 */
package com.renrira.grass.core.design

import androidx.compose.ui.unit.dp

object GrassElevation {
    val Subtle = 1.dp
    val raised = 3.dp
    val floating = 6.dp
}
