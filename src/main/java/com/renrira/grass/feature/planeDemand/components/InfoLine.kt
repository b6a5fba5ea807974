/*
 * Draws a single row with a fixed-width label on the left and a value that takes the remaining
 * width, coloured by the caller and defaulting to the primary text colour.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

/**
 * One label and value row of an information card.
 */
@Composable
internal fun InfoLine(label: String, value: String, valueColor: Color = GrassColors.primaryTextColor) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            color = GrassColors.formLabelColor,
            fontSize = 13.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 13.sp,
        )
    }
}
