/*
 * Phone-number step of login. It has an input field that cleans what is typed, a check that
 * decides whether a code may be requested, and two suspend actions that ask AuthRepository for an
 * SMS code. submitPhoneLogin runs phoneLoginBlocker first and calls phoneCode only when that
 * returns null. On success it moves to the code route with the phone in the path, while resendCode
 * resets the caller's countdown state instead. A failure from either request shows an error toast,
 * with a fixed text when the server message is blank.
 */
package com.renrira.grass.feature.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult

/** Phone input of the login and bind-phone pages: digits only, at most 11. */
@Composable
fun LoginPhoneField(
    focusRequester: FocusRequester,
    textStyle: TextStyle,
    phone: String,
    onPhoneChange: (String) -> Unit,
) {
    // Typed or pasted text keeps only its digits and is cut to 11. For example, "12 345 678 9012"
    // becomes 12345678901.
    BasicTextField(
        value = phone,
        onValueChange = { onPhoneChange(it.filter(Char::isDigit).take(11)) },
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).focusRequester(focusRequester),
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        cursorBrush = SolidColor(GrassColors.themeColor),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the inner field only while phone is empty, so it
                // disappears on the first digit.
                if (phone.isEmpty()) Text("请输入手机号", style = textStyle, color = GrassColors.placeholderTextColor)
                inner()
            }
        },
    )
}

/** The toast that stops a code request, or null when the phone and agreement allow it. */
internal fun phoneLoginBlocker(phone: String, agreementRead: Boolean): String? = when {
    // The number is checked before the agreement, so when both are wrong the phone-number message
    // is the one shown.
    phone.length != 11 || !phone.all(Char::isDigit) -> "请输入正确的手机号"
    !agreementRead -> "请先阅读并同意协议"
    else -> null
}

/** "下一步" on the phone page: requests the SMS code, then opens the code page. */
internal suspend fun submitPhoneLogin(auth: AuthRepository, nav: NavController, agreementRead: Boolean, phone: String) {
    // A blocked request shows the warning toast and returns before any network call.
    phoneLoginBlocker(phone, agreementRead)?.let { ToastTopUtil.pop(it, isWarning = true); return }
    when (val result = auth.phoneCode(phone)) {
        is CommonResult.Success -> nav.navigate("login/code/$phone")
        is CommonResult.Error -> ToastTopUtil.pop(result.message.ifBlank { "验证码发送失败" }, isError = true)
    }
}

/** "重新发送" on the code page: a new code restarts the 59-second countdown. */
internal suspend fun resendCode(auth: AuthRepository, phone: String, remainingSeconds: MutableState<Int>) {
    // The countdown is reset only on success. On error, remainingSeconds keeps its current value.
    when (val result = auth.phoneCode(phone)) {
        is CommonResult.Success -> remainingSeconds.value = 59
        is CommonResult.Error -> ToastTopUtil.pop(result.message.ifBlank { "验证码发送失败" }, isError = true)
    }
}
