/*
 * Checks the installed app's version with the repository and exposes any update to show as Compose
 * state. check reads the version name and build number and calls repository.appVersion. On
 * success, handle turns the result into an action and may set updateInfo. On error, and for some
 * handled results, feedback is a top toast shown only on manual checks. dismiss clears the prompt
 * and remembers a declined recommended update. openUpdate tries candidate pages in order.
 */
package com.renrira.grass.feature.user

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.AppVersionInfo
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult

/** 应用内版本升级入口，结果以顶部提示和升级弹窗反馈。 */
class AppUpdateController(
    private val context: Context,
    private val repository: CommonRepository,
) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A non-null value means a prompt should be shown; it is Compose state, so setting it
     * recomposes observers.
     */
    var updateInfo by mutableStateOf<AppVersionInfo?>(null)
        private set

    /**
     * Reentry guard held for the whole of check.
     */
    private var checking = false
    /**
     * Starts at 0, so the first automatic check always runs.
     */
    private var lastCheckedAt = 0L

    suspend fun check(manual: Boolean = false) {
        if (checking) return
        val now = System.currentTimeMillis()
        // Automatic checks are throttled: a call ten minutes after the last check returns early
        // with a fifteen-minute interval; manual checks skip this.
        if (!manual && now - lastCheckedAt < AUTOMATIC_CHECK_INTERVAL_MILLIS) return
        checking = true
        try {
            // Recorded before the request, so a failed check also starts a new interval.
            lastCheckedAt = now
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName.orEmpty()
            // longVersionCode exists from API 28; older devices fall back to the int versionCode.
            val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            when (val result = repository.appVersion(versionName, buildNumber)) {
                is CommonResult.Success -> handle(result.data, manual)
                is CommonResult.Error -> {
                    if (manual) {
                        ToastTopUtil.pop(
                            message = result.message.ifBlank { "检查更新失败，请稍后再试" },
                            isError = true,
                        )
                    }
                }
            }
        } finally {
            // Reset in finally so an exception or cancellation cannot leave the guard set and
            // block every later check.
            checking = false
        }
    }

    fun dismiss() {
        // Only a Recommend prompt is remembered as ignored, overwriting any earlier stored
        // identifier; other prompts are just cleared.
        updateInfo?.takeIf { it.effectiveAction() == AppUpdateAction.Recommend }
            ?.let { preferences.edit().putString(IGNORED_UPDATE_KEY, it.identifier()).apply() }
        updateInfo = null
    }

    fun openUpdate() {
        val candidates = buildList {
            // The server URL goes first when non-blank; distinct drops a repeat of a fallback.
            updateInfo?.updateUrl?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
            add("market://details?id=${context.packageName}")
            add("https://download.example")
        }.distinct()
        // any stops at the first candidate whose startActivity call does not throw; the toast
        // appears only if every candidate fails.
        candidates.any { url ->
            runCatching {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .also(context::startActivity)
            }.isSuccess
        }.let { opened ->
            if (!opened) {
                ToastTopUtil.pop(message = "暂时无法打开下载页面", isError = true)
            }
        }
    }

    private fun handle(info: AppVersionInfo, manual: Boolean) {
        val action = info.effectiveAction()
        // An actionable result without an update URL shows no prompt at all.
        if (action != AppUpdateAction.None && info.updateUrl.isBlank()) {
            if (manual) ToastTopUtil.pop(message = "暂时无法获取升级地址，请稍后再试", isError = true)
            return
        }
        when (action) {
            AppUpdateAction.None -> {
                if (manual) ToastTopUtil.pop(message = "已是最新版本", isSuccess = true)
            }

            AppUpdateAction.Recommend -> {
                // Automatic checks hide a Recommend whose identifier equals the stored ignored
                // one, while manual checks show it anyway. A newer build has a different
                // identifier and prompts again.
                if (manual || preferences.getString(IGNORED_UPDATE_KEY, "") != info.identifier()) {
                    updateInfo = info
                }
            }

            AppUpdateAction.Force -> updateInfo = info
        }
    }
}
