/*
 * Draws the personal-detail rows of a passenger form, with the insert flag choosing which rows and
 * limits apply. When insert is false it shows birthday and sex rows plus a plain phone row. When
 * insert is true it shows only an international phone row, and email appears in both cases. Each
 * row's click, selection or focus handler first calls dismissCertificateKeyboard, so the
 * certificate keyboard is closed before another input takes over. Edits go straight into the
 * passed-in states.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.KeyboardType
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.commonInformation.CommonValueRow

/**
 * Implementing the composable function type lets an instance be passed or called wherever a
 * composable lambda is expected.
 */
internal class PassengerFormPersonalRows(
    private val insert: Boolean,
    private val birthdayState: MutableState<String>,
    private val focusManager: FocusManager,
    private val activeCertificateIndexState: MutableState<Int?>,
    private val dateTargetState: MutableState<Pair<Int, Boolean>?>,
    private val sexState: MutableIntState,
    private val phoneState: MutableState<String>,
    private val emailState: MutableState<String>,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        if (!insert) {
            val birthday = birthdayState.value
            CommonValueRow(
                label = "生日",
                value = birthday,
                onClick = {
                    dismissCertificateKeyboard(focusManager, activeCertificateIndexState)
                    dateTargetState.value = -1 to true
                },
            )
            val sex = sexState.intValue
            SexRow(
                sex = sex,
                onSex = { newValue ->
                    dismissCertificateKeyboard(focusManager, activeCertificateIndexState)
                    sexState.intValue = newValue
                },
            )
        }
        // Both phone variants apply the same digit filter and cap, so switching insert changes
        // only the row widget.
        if (insert) {
            val phone = phoneState.value
            InternationalPhoneRow(
                value = phone,
                onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndexState, false) },
                onChange = {
                    // Digits only, at most 11 of them
                    phoneState.value = it.filter(Char::isDigit).take(11)
                },
            )
        } else {
            val phone = phoneState.value
            // Pasting "+86 138-0000-0000" strips non-digits to 13 digits, then take(11) keeps
            // "86138000000".
            CommonFormRow(
                label = "手机号",
                value = phone,
                placeholder = "常用手机号，选填",
                keyboardType = KeyboardType.Phone,
                onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndexState, false) },
                onValueChange = {
                    phoneState.value = it.filter(Char::isDigit).take(11)
                },
            )
        }
        // The email limit is 50 characters when inserting and 60 otherwise. The text is truncated
        // before it is stored.
        val email = emailState.value
        CommonFormRow(
            label = "邮箱地址",
            value = email,
            placeholder = "邮箱地址，选填",
            keyboardType = KeyboardType.Email,
            onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndexState, false) },
            onValueChange = { newValue ->
                val limit = if (insert) 50 else 60
                emailState.value = newValue.take(limit)
                if (newValue.length > limit) {
                    // The warning is checked against the untruncated input, so it fires on each
                    // change that tries to exceed the limit. For example, pasting 55 characters
                    // while inserting stores 50 and warns, while the same paste when not inserting
                    // is kept silently.
                    ToastTopUtil.pop(
                        message = "邮箱地址最多${limit}个字符",
                        isWarning = true,
                    )
                }
            },
        )
    }
}
