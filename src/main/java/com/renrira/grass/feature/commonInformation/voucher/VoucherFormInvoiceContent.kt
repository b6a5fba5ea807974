/*
 * Renders the VAT invoice section of the voucher form from state held by the caller: a labelled
 * switch row writes valueAddedTax, and while it is true, four required text rows for company
 * address, phone, bank name and account appear. Each row writes straight into its MutableState, so
 * the caller reads current values from the same holders. Hiding the rows does not clear their
 * states, so typed values survive turning the switch off and on.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.feature.commonInformation.CommonFormRow

// VAT invoice toggle; the extra company and bank fields are shown only while it is on.
internal class VoucherFormInvoiceContent(
    private val valueAddedTax: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val phone: MutableState<String>,
    private val bank: MutableState<String>,
    private val bankAccount: MutableState<String>,
) {
    /**
     * Declared as invoke so the caller draws the section by calling the instance like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(65.dp)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column the width left after the switch, which pushes the
            // switch to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text = "需要增值税专用发票", color = GrassColors.secondaryTextColor, fontSize = 15.sp)
                Text(
                    text = "请先与公司财务确认是否需要增值税发票",
                    color = GrassColors.placeholderTextColor,
                    fontSize = 13.sp,
                )
            }
            Switch(
                checked = valueAddedTax.value,
                onCheckedChange = { valueAddedTax.value = it },
                modifier = Modifier.padding(end = 15.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = GrassColors.switchThumbColor,
                    checkedTrackColor = GrassColors.themeColor,
                    uncheckedThumbColor = GrassColors.switchThumbColor,
                    uncheckedTrackColor = GrassColors.disabledControlColor,
                    uncheckedBorderColor = GrassColors.transparentColor,
                ),
            )
        }
        // Reading the state here means flipping the switch triggers recomposition that adds or
        // removes the four rows.
        if (valueAddedTax.value) {
            CommonFormRow(
                label = "公司地址",
                value = address.value,
                placeholder = "必填",
                onValueChange = { address.value = it.take(300) },
            )
            CommonFormRow(
                label = "公司电话",
                value = phone.value,
                placeholder = "必填",
                onValueChange = { phone.value = it.take(50) },
            )
            CommonFormRow(
                label = "银行名称",
                value = bank.value,
                placeholder = "必填，如“中国银行”",
                onValueChange = { bank.value = it.take(50) },
            )
            CommonFormRow(
                label = "银行账号",
                value = bankAccount.value,
                placeholder = "必填",
                onValueChange = { bankAccount.value = it.take(50) },
            )
        }
    }
}
