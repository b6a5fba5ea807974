package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.renrira.grass.feature.commonInformation.CommonFormRow

@Composable
internal fun ColumnScope.EmailFieldContent(emailState: MutableState<String>) {
    val email = emailState.value
    // Input is cut to 60 characters, so longer pasted text is truncated rather than rejected.
    CommonFormRow(
        title            = "电子邮箱",
        value            = email,
        placeholder      = "请输入电子邮箱",
        keyboardType     = KeyboardType.Email,
        onValueChange    = { emailState.value = it.take(60) }
    )
}
