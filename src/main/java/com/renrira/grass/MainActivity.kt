/*
 * Hosts the Compose UI in a single activity, configuring the window for edge-to-edge drawing
 * before content is set and wrapping the app tree in the privacy-consent gate under the app theme.
 */
package com.renrira.grass

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.renrira.grass.core.design.GrassSafeArea
import com.renrira.grass.core.wechat.WechatSdk
import com.renrira.grass.feature.privacy.PrivacyConsentGate
import com.renrira.grass.ui.theme.GrasscomposeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs after enableEdgeToEdge, so the explicit window settings below are applied last and
        // are the ones left in effect.
        configureEdgeToEdgeWindow()
        // Called before setContent, so it comes before the first composition.
        GrassSafeArea.install(this)
        setContent {
            GrasscomposeTheme {
                // 同意隐私协议后初始化微信 SDK；退出时结束任务。
                PrivacyConsentGate(
                    onConfirmed = { WechatSdk.initialize(applicationContext) },
                    onExit = { finishAndRemoveTask() },
                ) {
                    GrassApp()
                }
            }
        }
    }

    /**
     * 让内容延伸到系统栏区域，并设置导航栏颜色。
     */
    private fun configureEdgeToEdgeWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = getColor(R.color.grass_navigation_bar_background)
        // navigationBarDividerColor 仅 API 28+ 可用。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Giving the divider the same color as the bar keeps it from showing as a separate
            // line.
            window.navigationBarDividerColor = getColor(R.color.grass_navigation_bar_background)
        }
        // 关闭系统对导航栏的对比度强制，API 29+ 可用。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
    }
}
