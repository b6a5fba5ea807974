/*
 * Builds the settings screen from grouped rows that lead to account safety, the agreements and
 * about, plus a manual update check launched in a coroutine. A logout row shows only while logged
 * in. Tapping it just raises a flag, and the confirmation pop composed after GrassPage then clears
 * the session, shows a success toast and resets navigation to main. The version label is read from
 * the package manager once per context.
 */
package com.renrira.grass.feature.user

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.other.OtherGroup
import com.renrira.grass.feature.other.OtherLine
import com.renrira.grass.feature.other.OtherRow
import kotlinx.coroutines.launch

/** 设置：账号与安全、协议、检查更新、关于和退出登录。 */
@Composable
fun SettingsPage(
    nav: NavController,
    session: SessionStore,
    updateController: AppUpdateController,
    loginSheetLauncher: LoginSheetLauncher,
) {
    val context = LocalContext.current
    // Keying remember on context reads the package info once rather than on every recomposition. A
    // null versionName becomes empty, and an empty name then leaves the version label off the
    // update row.
    val versionName = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // This scope belongs to the composition, so an update check still running is cancelled when
    // the page leaves.
    val scope = rememberCoroutineScope()
    var confirmLogout by remember { mutableStateOf(false) }

    GrassPage(title = "设置", onBack = { nav.popBackStack() }) {
        GrassPageTopSpacer(65.dp)
        Column(Modifier.padding(horizontal = 16.dp)) {
            OtherGroup(modifier = Modifier.padding(bottom = 15.dp)) {
                Column {
                    // Like the entries on "我的", account safety asks for a login first.
                    OtherRow("账号与安全") {
                        if (session.isLoggedIn) nav.navigate("accountSafe") else loginSheetLauncher.show()
                    }
                }
            }
            OtherGroup(modifier = Modifier.padding(bottom = 15.dp)) {
                Column {
                    OtherRow("用户服务协议", onClick = { nav.navigate("agreement/user") })
                    OtherLine()
                    OtherRow("隐私政策", onClick = { nav.navigate("agreement/privacy") })
                    OtherLine()
                    // A manual check always answers with a toast or the update popup.
                    OtherRow("检查更新", if (versionName.isBlank()) "" else "v$versionName") {
                        scope.launch { updateController.check(manual = true) }
                    }
                    OtherLine()
                    OtherRow("关于随心go", onClick = { nav.navigate("about") })
                }
            }
            // When logged out the whole group is left out, so the page ends after the second
            // group.
            if (session.isLoggedIn) {
                OtherGroup(modifier = Modifier.fillMaxWidth()) {
                    OtherRow("退出登录", textColor = GrassColors.errorColor, showChevron = false) {
                        confirmLogout = true
                    }
                }
            }
        }
    }

    // Confirm lowers the flag before clearing the session. Navigating to main with popUpTo main
    // inclusive drops every entry up to and including the old main, so back cannot return to
    // settings.
    if (confirmLogout) {
        GrassAskCenterPop(
            "退出后需重新登录才能查看订单和常用信息，确认退出登录吗？",
            "退出登录",
            onDismiss = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                session.clear()
                ToastTopUtil.pop("已退出登录", success = true)
                nav.navigate("main") { popUpTo("main") { inclusive = true } }
            },
        )
    }
}
