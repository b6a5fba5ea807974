package com.renrira.grass.feature.invoice.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.VoucherInfo

/**
 * One voucher in the picker: title, category and tax number. A tap picks it; while a passenger is
 * being picked for (showPartialSelection), the card says the pick is for that passenger only.
 */
@Composable
internal fun InvoiceVoucherContent(voucher: VoucherInfo, showPartialSelection: Boolean, onSelectEntire: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onSelectEntire).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(voucher.header.ifBlank { "--" }, color = GrassColors.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(voucher.categoryText, color = GrassColors.themeColor, fontSize = 11.sp)
        if (voucher.taxIdentificationNumber.isNotBlank()) {
            Text("纳税人识别号：${voucher.taxIdentificationNumber}", color = GrassColors.mutedTextColor, fontSize = 12.sp)
        }
        if (showPartialSelection) Text("仅用于所选乘机人", color = GrassColors.mutedTextColor, fontSize = 11.sp)
    }
}
