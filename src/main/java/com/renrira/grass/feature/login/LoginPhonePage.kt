/*
 * Renders the phone-number login screen inside a GrassPage whose back action pops the nav stack.
 * The phone text and agreement flag live in remembered state, pass down to LoginPhoneField and
 * LoginAgreementRow, and come back through their callbacks. On first composition a one-off effect
 * focuses the field and shows the keyboard. The Next button launches submitPhoneLogin in this
 * page's coroutine scope with the current values.
 */
package com.renrira.grass.feature.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassBottomSafePadding
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.data.common.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 区域：页面 - 输入手机号登录页

@Composable
// 用户输入手机号并勾选协议后进入下一步登录
fun LoginPhonePage(nav: NavController, auth: AuthRepository, agreementReadInitially: Boolean) {
    var phone by remember { mutableStateOf("") }
    // Seeded from agreementReadInitially on first composition only; remember has no key, so later
    // changes to that parameter are ignored.
    var agreementRead by remember { mutableStateOf(agreementReadInitially) }
    // Scope bound to this composable, so a launched submission is cancelled once the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Any non-zero IME bottom inset, in pixels, is taken as the soft keyboard being visible.
    val keyboardVisible = WindowInsets.ime.getBottom(density) > 0
    // With the keyboard up, imePadding already lifts the button, so only a 12dp gap remains;
    // otherwise grassBottomSafePadding supplies the resting inset.
    val bottomPadding = if (keyboardVisible) 12.dp else grassBottomSafePadding(45.dp, 12.dp)
    val fieldTextStyle = TextStyle(
        color = GrassColors.primaryTextColor,
        fontSize = 15.5.sp,
        lineHeight = 20.sp
    )

    // Keyed on Unit, so it runs once per entry into composition, not on each recomposition;
    // requestFocus needs focusRequester attached to LoginPhoneField below.
    LaunchedEffect(Unit) {
        // 延迟一小段后聚焦输入框并拉起键盘
        delay(100)
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // 界面：结构内容
    GrassPage("", { nav.popBackStack() }) {
        // 左右边距 30
        Column(modifier = Modifier.padding(horizontal = 30.dp)) {
            GrassPageTopSpacer()
            Text(
                "手机号登录",
                modifier = Modifier.padding(top = 50.dp),
                color = GrassColors.primaryTextColor,
                fontSize = 21.5.sp,
                fontWeight = FontWeight.Bold
            )
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 46.dp).height(52.dp),
                shape = RoundedCornerShape(8.dp),
                color = GrassColors.surfaceColor
            ) {
                LoginPhoneField(
                    focusRequester,
                    fieldTextStyle,
                    phone
                ) { phone = it }
            }
            Box(modifier = Modifier.padding(top = 28.dp)) {
                LoginAgreementRow(
                    agreementRead,
                    { agreementRead = it },
                    { nav.navigate("agreement/user") },
                    { nav.navigate("agreement/privacy") }
                )
            }
            // Takes all remaining column height, pinning the button box to the page bottom.
            Spacer(Modifier.weight(1f))
            // 键盘弹起时按钮跟随键盘上移
            Box(modifier = Modifier.fillMaxWidth().imePadding().padding(bottom = bottomPadding)) {
                // Example: 10 characters, or 11 with the agreement unticked, gives alpha 0.5; 11
                // characters ticked gives 1. Only the look changes; the click launches
                // submitPhoneLogin either way.
                GrassBottomButton(
                    "下一步",
                    Modifier.fillMaxWidth().alpha(if (phone.length == 11 && agreementRead) 1f else 0.5f)
                ) { scope.launch { submitPhoneLogin(auth, nav, agreementRead, phone) } }
            }
        }
    }
}
