/*
 * Holds the stored keys and interval, the composable that checks on resume and shows the popup,
 * and helpers that map version info to an action and an ignore key.
 */
package com.renrira.grass.feature.user

import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.data.common.AppVersionInfo
import java.util.Locale

internal const val PREFERENCES_NAME = "app_update"

internal const val IGNORED_UPDATE_KEY = "ignored_update"

/**
 * Fifteen minutes, 900000 ms.
 */
internal const val AUTOMATIC_CHECK_INTERVAL_MILLIS = 15L * 60L * 1000L

@Composable
fun AppUpdateHost(controller: AppUpdateController) {
    // No manual flag, so this check is throttled and silent on errors.
    GrassReloadOnResume(action = { controller.check() })
    controller.updateInfo?.let { info ->
        VersionUpdatePopup(
            canClose = info.effectiveAction() != AppUpdateAction.Force,
            latestVersion = info.latestVersion,
            releaseNotes = info.releaseNotes,
            onDismiss = controller::dismiss,
            onUpdate = controller::openUpdate,
        )
    }
}

/**
 * The text action wins, compared case-insensitively; anything else falls back to the numeric force
 * code, so action "" with force 1 yields Recommend.
 */
internal fun AppVersionInfo.effectiveAction():AppUpdateAction = when (action.lowercase(Locale.ROOT)) {
    "force" -> AppUpdateAction.Force
    "recommend" -> AppUpdateAction.Recommend
    "none" -> AppUpdateAction.None
    else -> when (force) {
        2 -> AppUpdateAction.Force
        1 -> AppUpdateAction.Recommend
        else -> AppUpdateAction.None
    }
}

/**
 * A positive build is preferred, so latestBuild 42 gives "build:42"; otherwise the version name is
 * used.
 */
internal fun AppVersionInfo.identifier():String = if (latestBuild > 0L) {
    "build:$latestBuild"
} else {
    "version:$latestVersion"
}
