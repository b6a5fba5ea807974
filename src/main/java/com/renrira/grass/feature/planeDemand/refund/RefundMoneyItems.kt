/*
 * Two cell composables for refund money rows, both extensions on RowScope, so they can only be
 * called inside a Row. Each draws a rounded Surface holding a small title above a value, and the
 * highlight flag switches background, value colour and font weight together.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

// Money rows of the refund detail page: a label with a value in a rounded surface
// that takes an equal share of the row's width.
@Composable
internal fun RowScope.RefundMoneyItem(title: String, value: Double, highlight: Boolean = false) {
    // weight(1f) splits the Row's width evenly among weighted cells, so three cells in one Row
    // each get a third.
    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(9.dp), color = if (highlight) GrassColors.priceBackgroundColor else GrassColors.surfaceElevatedColor) {
        Column(modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = GrassColors.mutedTextColor, style = MaterialTheme.typography.labelSmall)
            // The Double goes through refundMoney, which produces the displayed text.
            Text(refundMoney(value), color = if (highlight) GrassColors.priceColor else GrassColors.secondaryTextColor, fontWeight = if (highlight) FontWeight.SemiBold else FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * This variant takes an already formatted String value and uses fixed sp sizes instead of theme
 * typography.
 */
@Composable
internal fun RowScope.RefundChainMoneyItem(title: String, value: String, highlight: Boolean = false) {
    // When not highlighted, the background is the page background at 70% alpha.
    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), color = if (highlight) GrassColors.priceBackgroundColor else GrassColors.backgroundColor.copy(alpha = 0.7f)) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = GrassColors.mutedTextColor, fontSize = 10.5.sp)
            // maxLines = 2 cuts off longer values, and lineHeight 16.sp caps the value text at
            // 32sp tall.
            Text(value, color = if (highlight) GrassColors.priceColor else GrassColors.secondaryTextColor, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = if (highlight) FontWeight.SemiBold else FontWeight.Medium, maxLines = 2)
        }
    }
}
