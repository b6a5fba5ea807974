package com.renrira.grass.feature.other.updatePhone

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult

/** "下一步" on the bind-phone page: sends a code to the new number, then opens the code page. */
internal suspend fun submitPhone(
    auth: AuthRepository,
    nav: NavController,
    requesting: MutableState<Boolean>,
    phone: MutableState<String>,
) {
    requesting.value = true
    when (val result = auth.updatePhone(phone.value)) {
        is CommonResult.Success -> nav.navigate("account/phone/code/${phone.value}")
        is CommonResult.Error -> ToastTopUtil.pop(result.message.ifBlank { "验证码发送失败" }, isError = true)
    }
    requesting.value = false
}
