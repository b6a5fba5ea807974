/*
 * Renders shared pieces of a refund detail screen: one row of a vertical progress timeline, a
 * section heading, and two formatters that turn amounts into yuan strings. ProcessRow styles its
 * dot, connector and label from the step's stepStatus. The caller passes isLast so the final row
 * drops its connector and bottom padding. refundMoney takes a yuan value and refundCentMoney takes
 * cents, and both drop the decimals for whole amounts.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import java.util.Locale

//region 处理进度
@Composable
internal fun ProcessRow(step: ProcessStep, isLast: Boolean) {
    // Status 2 maps to the theme color and 1 to the info color, and any other value falls back to
    // muted.
    val color = when (step.stepStatus) {
        2 -> GrassColors.themeColor
        1 -> GrassColors.infoColor
        else -> GrassColors.mutedTextColor
    }
    Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A status 0 step gets a faint 14% tint of the muted color, while other steps get a
            // solid circle.
            Surface(shape = CircleShape, color = if (step.stepStatus == 0) color.copy(0.14f) else color) {
                Box(Modifier.size(18.dp), Alignment.Center) {
                    // A finished step shows a check mark, and the other steps show a small dot in
                    // their status color.
                    if (step.stepStatus == 2) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(12.dp), GrassColors.onThemeColor)
                    } else {
                        Box(Modifier.size(6.dp).background(color, CircleShape))
                    }
                }
            }
            if (!isLast) {
                // A 34dp line links this dot to the next row and takes the theme tint once this
                // step is finished.
                Spacer(
                    Modifier.width(1.dp).height(34.dp).background(
                        if (step.stepStatus == 2) GrassColors.themeColor.copy(0.45f) else GrassColors.mutedTextColor.copy(0.18f)
                    )
                )
            }
        }
        Column(Modifier.padding(bottom = if (isLast) 0.dp else 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only the status 1 step is bolded.
            Text(step.stepLabel, color = if (step.stepStatus == 0) GrassColors.mutedTextColor else GrassColors.secondaryTextColor, fontSize = 13.5.sp, fontWeight = if (step.stepStatus == 1) FontWeight.SemiBold else FontWeight.Medium)
            // A blank or whitespace-only description is skipped.
            if (step.stepDesc.isNotBlank()) Text(step.stepDesc, color = GrassColors.mutedTextColor, fontSize = 12.sp)
        }
    }
}
//endregion

//region 通用和金额
@Composable internal fun SectionTitle(text: String) = Text(text, color = GrassColors.primaryTextColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)

/**
 * For example, 12.0 gives "¥ 12" and 12.5 gives "¥ 12.50", because Locale.US keeps the dot as the
 * decimal separator.
 */
internal fun refundMoney(value: Double): String =
    if (value % 1.0 == 0.0) "¥ ${value.toInt()}" else "¥ %.2f".format(Locale.US, value)

/**
 * For example, 1200 gives "¥ 12", 1250 gives "¥ 12.50", and null gives "¥ --".
 */
internal fun refundCentMoney(value: Long?): String =
    value?.let { if (it % 100L == 0L) "¥ ${it / 100L}" else "¥ %.2f".format(Locale.US, it / 100.0) } ?: "¥ --"
//endregion
