/*
 * Renders the login bottom sheet: a close header, a phone-login row, a WeChat row gated by the
 * compile-time SHOW_WECHAT_LOGIN flag, and an agreement row. The agreement checkbox lives in
 * remembered state. It is passed to the phone route as a path segment and must be checked before
 * WeChat authorization starts. A LaunchedEffect collects WeChat authorization results and trades
 * the code for a token through the repository. On success it writes the token and phone to
 * SessionStore, dismisses the sheet and navigates to main. LoginActionRow draws each entry as a
 * bordered clickable surface with an icon, a title, a subtitle and a chevron.
 */
package com.renrira.grass.feature.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.R
import com.renrira.grass.core.auth.WechatAuthManager
import com.renrira.grass.core.auth.WechatAuthResult
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult

// 微信登录开关。
private const val SHOW_WECHAT_LOGIN = false

@Composable
fun LoginSheetContent(
    controller: NavController,
    store: SessionStore,
    repository: AuthRepository,
    onDismiss: () -> Unit,
) {
    // The agreement checkbox starts unchecked; remember keeps the value across recompositions only
    // while this content stays composed.
    val agreed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // 微信安装状态，微信登录入口隐藏时未使用
    @Suppress("UNUSED_VARIABLE")
    val wxInstalled = remember(context) { WechatAuthManager.isInstalled(context) }

    // 微信登录回调订阅与处理：成功用临时 code 换取登录凭证，失败 toast。
    LaunchedEffect(repository, store) {
        // Results are handled one at a time: the next emission is taken only after the suspend
        // calls for the current one finish. The collector restarts if repository or store change.
        WechatAuthManager.results.collect { result ->
            when (result) {
                is WechatAuthResult.Success -> {
                    // The temporary code is exchanged for an access token, and the token is
                    // written to the store before loginInfo is requested.
                    when (val loginResult = repository.loginByWx(result.code)) {
                        is CommonResult.Success -> store.token = loginResult.data.accessToken
                        is CommonResult.Error -> {
                            // A blank server message falls back to the generic failure text.
                            // return@collect ends handling of this result only, and the collector
                            // keeps waiting for later ones.
                            ToastTopUtil.pop(loginResult.message.ifBlank { "登录失败" }, isError = true)
                            return@collect
                        }
                    }
                    // 登录成功拉取 loginInfo，同步手机号到 SessionStore
                    val info = repository.loginInfo()
                    // A failed loginInfo call is ignored: phone keeps its previous value and the
                    // login still counts as successful.
                    if (info is CommonResult.Success) store.phone = info.data.phone
                    onDismiss()
                    ToastTopUtil.pop("登录成功", true)
                    // popUpTo("main") with inclusive removes any existing main entry and
                    // everything above it, so the new main destination replaces it rather than
                    // stacking a second copy.
                    controller.navigate("main") { popUpTo("main") { inclusive = true } }
                }
                is WechatAuthResult.Error -> ToastTopUtil.pop(result.message, isWarning = true)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GrassBottomSheetHeader(onClose = onDismiss)

        Column(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)) {
            Text(
                text = "登录后解锁更多功能",
                style = MaterialTheme.typography.bodySmall,
                color = GrassColors.mutedTextColor,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 4.dp, bottom = 24.dp),
            )

            // Phone login does not require the agreement. The checked flag goes into the route
            // instead, for example "login/phone/false" when unchecked.
            LoginActionRow(
                title = "手机号登录",
                subtitle = "验证码快速登录",
                iconRes = R.drawable.login_phone,
                iconSize = 22.dp,
                iconTint = GrassColors.iconColor,
                onClick = {
                    onDismiss()
                    controller.navigate("login/phone/${agreed.value}")
                },
            )

            // 微信登录入口，由 SHOW_WECHAT_LOGIN 控制显隐
            if (SHOW_WECHAT_LOGIN) {
                // This row is composed only when SHOW_WECHAT_LOGIN is true. With the constant
                // false, this row and wxInstalled have no effect.
                LoginActionRow(
                    title = "微信登录",
                    subtitle = "授权后快速登录",
                    iconRes = R.drawable.login_wechat,
                    iconSize = 28.dp,
                    onClick = {
                        // 未勾选协议先提示；已勾选则拉起微信授权
                        if (!agreed.value) {
                            ToastTopUtil.pop("请先阅读并同意协议", isWarning = true)
                        } else if (!WechatAuthManager.start(context)) {
                            ToastTopUtil.pop("无法拉起微信授权", isWarning = true)
                        }
                    },
                )
            }

            // The gap grows from 18.dp to 26.dp when the WeChat row is hidden.
            Spacer(modifier = Modifier.height(if (SHOW_WECHAT_LOGIN) 18.dp else 26.dp))

            // Both agreement links dismiss the sheet before navigating, the same way the phone row
            // does.
            LoginAgreementRow(
                checked = agreed.value,
                onCheckedChange = { agreed.value = it },
                onUserAgreement = {
                    onDismiss()
                    controller.navigate("agreement/user")
                },
                onPrivacyAgreement = {
                    onDismiss()
                    controller.navigate("agreement/privacy")
                },
            )

            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}

@Composable
private fun LoginActionRow(
    title: String,
    subtitle: String,
    iconRes: Int,
    iconSize: Dp,
    iconTint: Color? = null,
    onClick: () -> Unit,
) {
    // The whole Surface is the click target, and the 12.dp top padding spaces consecutive rows
    // apart.
    Surface(
        onClick = onClick,
        shape = GrassButtonDefaults.shape,
        color = GrassColors.surfaceColor,
        border = BorderStroke(0.5.dp, GrassColors.subtleBorderColor),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) {
        // The row has a fixed 62.dp height with its children centered vertically.
        Row(
            modifier = Modifier
                .height(62.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8.dp padding inside the circle makes its diameter iconSize plus 16.dp: a 22.dp
            // phone icon gives 38.dp, and a 28.dp WeChat icon gives 44.dp.
            Surface(shape = CircleShape, color = GrassColors.backgroundColor) {
                // A null iconTint leaves the drawable's own colors. The phone row passes a tint,
                // while the WeChat row does not.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(8.dp)
                        .size(iconSize),
                    colorFilter = iconTint?.let { ColorFilter.tint(it) },
                )
            }
            // weight(1f) takes all remaining width, which pushes the chevron to the right edge.
            Column(modifier = Modifier
                    .weight(1f)
                    .padding(start = 13.dp)) {
                Text(
                    text = title,
                    color = GrassColors.primaryTextColor,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = subtitle,
                    color = GrassColors.mutedTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron is decorative; a null contentDescription keeps it out of accessibility
            // announcements.
            Image(
                painter = painterResource(R.drawable.common_chevron),
                contentDescription = null,
                modifier = Modifier.size(7.dp, 13.dp),
                colorFilter = ColorFilter.tint(GrassColors.mutedIconColor),
            )
        }
    }
}
