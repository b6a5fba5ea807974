/*
 * Shows a full-width hint in warning colours on a rounded tinted background.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

/**
 * A hint under a plane demand form, on the warning tint.
 */
@Composable
internal fun DemandNotice(text: String) {
    // Background comes before padding in the modifier chain, so the tint also fills the 12dp and
    // 10dp insets around the text.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(GrassColors.warningBackgroundColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = GrassColors.warningColor,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
