/*
 * Opens the login bottom sheet on demand, handing LoginSheetContent the navigation controller,
 * session store and auth repository captured at construction.
 */
package com.renrira.grass.feature.login

import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassBottomSheet
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository

/**
 * 触发登录 BottomSheet 的封装：
 * 拿到一个 [LoginSheetLauncher] 后调用 [show] 即可。
 */
class LoginSheetLauncher(
    private val nav: NavController,
    private val session: SessionStore,
    private val auth: AuthRepository,
) {
    /** 弹出登录 sheet；每次调用都会创建新的 sheet 实例。 */
    fun show() {
        // Passing the bound sheet::dismiss lets the content close exactly the sheet instance that
        // hosts it.
        GrassBottomSheet(
            GrassColors.backgroundColor,
            GrassColors.scrimColor,
        ) { sheet ->
            LoginSheetContent(
                nav,
                session,
                auth,
                sheet::dismiss,
            )
        }.show()
    }
}
