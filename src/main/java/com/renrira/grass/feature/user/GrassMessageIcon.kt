/*
 * Draws the rounded mail-outline icon at 24 dp, with 站内信 as its accessibility description. It
 * takes no parameters, so it has no click handling of its own.
 */
package com.renrira.grass.feature.user

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassIcon

/** The station-message entry at the top right of "我的". */
@Composable
internal fun GrassMessageIcon() {
    GrassIcon(Icons.Rounded.MailOutline, contentDescription = "站内信", modifier = Modifier.size(24.dp))
}
