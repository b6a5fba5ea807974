/*
 * Shows an invoice's billing details as six label/value rows in the enclosing column, replacing
 * any blank field with "--".
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.feature.planeDemand.components.InfoLine

@Composable
internal fun ColumnScope.InvoiceInfoSheetContent(invoice: InvoiceInfo) {
    // ifBlank also treats whitespace-only text as blank, so a header of "  " is shown as "--".
    InfoLine("发票抬头", invoice.header.ifBlank { "--" })
    InfoLine("发票税号", invoice.taxIdentificationNumber.ifBlank { "--" })
    InfoLine("公司地址", invoice.address.ifBlank { "--" })
    InfoLine("公司电话", invoice.phone.ifBlank { "--" })
    InfoLine("银行名称", invoice.openingBank.ifBlank { "--" })
    InfoLine("银行账号", invoice.bankAccount.ifBlank { "--" })
}
