/*
 * Renders the account and security screen: the bound phone number, an optional WeChat binding row,
 * and an account deletion row whose title, subtitle and enabled state follow the server's deletion
 * status. Remembered state holds the login info, the deletion status, a loading flag and one flag
 * per confirmation dialog. Row clicks only set those flags, and the dialogs drawn after the page
 * make the network calls. reload fetches login info and then deletion status, and runs on resume,
 * after a successful WeChat bind and after a successful unbind.
 */
package com.renrira.grass.feature.other

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.auth.WechatAuthManager
import com.renrira.grass.core.auth.WechatAuthResult
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.data.common.LoginInfo
import com.renrira.grass.data.common.UserDeletionStatus
import kotlinx.coroutines.launch

// The WeChat binding row is currently hidden.
private const val SHOW_WECHAT_BINDING = false

@Composable
fun AccountSafePage(nav: NavController, session: SessionStore, auth: AuthRepository) {
    // Starts from the session's phone with an empty wxOpenId, so the phone row has a value before
    // the first reload returns.
    val info = remember { mutableStateOf(LoginInfo(session.phone, "")) }
    // Holds the binding type being removed, and only "wx" is ever set here; any non-null value
    // shows the unbind dialog.
    val confirmUnbind = remember { mutableStateOf<String?>(null) }
    val confirmPhoneRebind = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmCancelDelete = remember { mutableStateOf(false) }
    val deletionStatus = remember { mutableStateOf(UserDeletionStatus()) }
    val deletionLoading = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to the session phone when the server's phone is blank, so a blank server value
    // does not by itself show the row as unbound.
    val boundPhone = info.value.phone.ifBlank { session.phone }

    // The two requests run one after the other. A failed login-info call only toasts and does not
    // stop the deletion-status call. deletionLoading is true only around the second request, which
    // disables the deletion row meanwhile.
    suspend fun reload() {
        when (val result = auth.loginInfo()) {
            is CommonResult.Success -> info.value = result.data
            is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
        }
        deletionLoading.value = true
        when (val result = auth.userDeletionStatus()) {
            is CommonResult.Success -> deletionStatus.value = result.data
            is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
        }
        deletionLoading.value = false
    }

    // This is the only reload trigger apart from the bind and unbind success paths, so the first
    // load also comes from here.
    GrassReloadOnResume { reload() }

    LaunchedEffect(Unit) {
        // Collects auth results for as long as this composition lives. A success code goes to
        // bindWx, and only a successful bind reloads and shows a toast. Authorization failures
        // toast as warnings, and bind failures toast as errors.
        WechatAuthManager.results.collect { result ->
            when (result) {
                is WechatAuthResult.Success -> when (val bind = auth.bindWx(result.code)) {
                    is CommonResult.Success -> {
                        reload()
                        ToastTopUtil.pop("绑定成功", success = true)
                    }
                    is CommonResult.Error -> ToastTopUtil.pop(bind.message, error = true)
                }
                is WechatAuthResult.Error -> ToastTopUtil.pop(result.message, warning = true)
            }
        }
    }

    // Tapping while bound asks to unbind. Otherwise it starts authorization, whose outcome arrives
    // through the collector above rather than here; a false return from start is the only case
    // handled locally.
    fun wechatBindClick() {
        if (info.value.wxOpenId.isNotBlank()) {
            confirmUnbind.value = "wx"
        } else if (!WechatAuthManager.start(context)) {
            ToastTopUtil.pop("无法拉起微信授权", warning = true)
        }
    }

    GrassPage(title = "账号与安全", onBack = { nav.popBackStack() }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
            GrassPageTopSpacer()
            OtherGroup {
                Column {
                    OtherRow(
                        "手机号",
                        if (boundPhone.isBlank()) "未绑定" else "(+86) $boundPhone",
                    ) {
                        // With no phone it opens phone binding directly; with a phone it asks
                        // first, then opens the same route.
                        if (boundPhone.isBlank()) nav.navigate("account/phone") else confirmPhoneRebind.value = true
                    }
                    // While this constant is false the row is not drawn, so wechatBindClick cannot
                    // be reached from the page.
                    if (SHOW_WECHAT_BINDING) {
                        OtherRow(
                            "微信",
                            if (info.value.wxOpenId.isBlank()) "未绑定" else "已绑定",
                        ) {
                            wechatBindClick()
                        }
                    }
                }
            }
            OtherGroup {
                val deletionSubtitle = deletionSubtitle(deletionLoading.value, deletionStatus.value)
                // Once a request exists, the same row becomes the cancel action.
                val deletionTitle = if (deletionStatus.value.requested) "取消注销" else "注销账号"
                // Enabled only when not loading and when either no request exists or the request
                // can still be canceled. For example, requested=true with canCancel=false disables
                // the row.
                OtherRow(
                    deletionTitle,
                    deletionSubtitle,
                    GrassColors.errorColor,
                    enabled = !deletionLoading.value && (!deletionStatus.value.requested || deletionStatus.value.canCancel),
                ) {
                    // The loading check repeats the enabled rule. The last branch covers a request
                    // that can no longer be canceled.
                    if (!deletionLoading.value) {
                        if (!deletionStatus.value.requested) {
                            confirmDelete.value = true
                        } else if (deletionStatus.value.canCancel) {
                            confirmCancelDelete.value = true
                        } else {
                            ToastTopUtil.pop("注销申请已进入处理阶段，无法取消", warning = true)
                        }
                    }
                }
            }
        }
    }

    if (confirmPhoneRebind.value) {
        GrassAskCenterPop(
            "您确认要绑定新手机号吗",
            "换绑",
            "我再想想",
            onDismiss = { confirmPhoneRebind.value = false },
            onConfirm = {
                confirmPhoneRebind.value = false
                nav.navigate("account/phone")
            },
        )
    }

    // Reads the state once, so the null check and the dialog use the same value.
    val unbindType = confirmUnbind.value
    if (unbindType != null) {
        GrassAskCenterPop(
            "您正在执行解绑微信的操作？",
            "解绑",
            onDismiss = { confirmUnbind.value = null },
            onConfirm = {
                scope.launch {
                    // confirmUnbind is cleared only on success, so on failure the dialog stays
                    // open and can be confirmed again.
                    when (val result = auth.unbindWx()) {
                        is CommonResult.Success -> {
                            confirmUnbind.value = null
                            reload()
                            ToastTopUtil.pop("解绑成功", success = true)
                        }
                        is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
                    }
                }
            },
        )
    }

    if (confirmDelete.value) {
        GrassAskCenterPop(
            "提交后将在7天后删除全部数据且不可恢复。确认提交注销申请吗？",
            "提交申请",
            onDismiss = { confirmDelete.value = false },
            onConfirm = {
                confirmDelete.value = false
                deletionLoading.value = true
                scope.launch {
                    // The dialog is already closed and loading is already set before this launch,
                    // so the row stays disabled until the call returns. Loading is cleared after
                    // success and error alike.
                    when (val result = auth.applyUserDeletion()) {
                        is CommonResult.Success -> {
                            // The response replaces the status directly without a reload, so the
                            // row title switches to the cancel form at once.
                            deletionStatus.value = result.data
                            ToastTopUtil.pop("注销申请已提交，可在7天内取消", success = true)
                        }
                        is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
                    }
                    deletionLoading.value = false
                }
            },
        )
    }

    if (confirmCancelDelete.value) {
        GrassAskCenterPop(
            "取消后，本次注销申请将失效，账号与数据将继续保留。确认取消注销吗？",
            "取消注销",
            onDismiss = { confirmCancelDelete.value = false },
            onConfirm = {
                confirmCancelDelete.value = false
                deletionLoading.value = true
                scope.launch {
                    // Follows the same close, load, call and clear order as submission. A
                    // successful response turns the row back into the deletion action.
                    when (val result = auth.cancelUserDeletion()) {
                        is CommonResult.Success -> {
                            deletionStatus.value = result.data
                            ToastTopUtil.pop("已取消注销申请", success = true)
                        }
                        is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
                    }
                    deletionLoading.value = false
                }
            },
        )
    }
}

/**
 * Cases are checked in order, so loading always wins. A requested status of 10 shows executeAt,
 * any other requested status shows statusText, and no request gives an empty subtitle. For
 * example, loading=false, requested=true and status=10 yields the executeAt text.
 */
internal fun deletionSubtitle(loading: Boolean, status: UserDeletionStatus): String = when {
    loading -> "加载中"
    status.requested && status.status == 10 -> "将于${status.executeAt} 完成注销"
    status.requested -> status.statusText
    else -> ""
}
