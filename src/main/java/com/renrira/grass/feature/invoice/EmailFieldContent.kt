/*
 * Wraps CommonFormRow as the form's e-mail row, with an e-mail keyboard and input cut to 60
 * characters.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

import com.renrira.grass.feature.commonInformation.CommonFormRow

@Composable
internal fun ColumnScope.InvoiceEmailCardContent(email: String, onEmailChange: (String) -> Unit) {
    // take drops anything past 60 characters, typed or pasted, before onEmailChange receives it;
    // shorter input passes through unchanged.
    CommonFormRow(
        label            = "电子邮箱",
        value            = email,
        placeholder      = "请输入电子邮箱",
        keyboardType     = KeyboardType.Email,
        onValueChange    = { onEmailChange(it.take(60)) }
    )
}
