/*
 * Offers three rounded material icons through one object, and draws any ImageVector in the design
 * system's default icon colour. Screens take an icon from GrassIcons and pass it to GrassIcon,
 * which hands it on to the material Icon.
 */
package com.renrira.grass.core.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBackIos
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The design system's icon set, taken from the rounded material icons.
 */
object GrassIcons {
    /**
     * The AutoMirrored icons flip horizontally in right-to-left layouts, while Close does not.
     */
    val Back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBackIos
    val Close: ImageVector get() = Icons.Rounded.Close
    val Send: ImageVector get() = Icons.AutoMirrored.Rounded.Send
}

@Composable
fun GrassIcon(
    asset: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    color: Color = GrassColors.iconColor,
) {
    Icon(imageVector = asset, contentDescription = contentDescription, modifier = modifier, tint = color)
}
