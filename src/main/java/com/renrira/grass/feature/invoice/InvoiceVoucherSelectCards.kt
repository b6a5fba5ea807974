/*
 * Two card layouts for the voucher picker. One is a fixed muted hint. The other is a wrapper that
 * puts a semibold title above caller content inside one GrassCard.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors

/**
 * The note at the top of the voucher picker.
 */
@Composable
internal fun VoucherSelectIntroCard() {
    GrassCard {
        Text("选择报销凭证作为发票抬头，也可新增报销凭证", color = GrassColors.mutedTextColor, fontSize = 12.sp)
    }
}

/**
 * A titled card of the voucher picker.
 */
@Composable
internal fun InvoiceSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GrassCard {
        Text(title, color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // content runs with the card's ColumnScope receiver, so it stacks under the title, and no
        // extra spacing is added here.
        content()
    }
}
