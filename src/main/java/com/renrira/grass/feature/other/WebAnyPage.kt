/*
 * Shows a web page for a given URL inside the app's page layout, with a navigation overload that
 * pops the back stack on back. AndroidView's factory creates the WebView once, and update
 * re-themes it on each recomposition, reloading only when the requested URL changes. Dark mode
 * follows the app theme on API 29 and above.
 */
package com.renrira.grass.feature.other

import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer

/**
 * 任意链接 WebView 页面。
 */
@Composable
fun WebAnyPage(nav: NavController, url: String) {
    WebAnyPage(
        url = url,
        onBack = { nav.popBackStack() },
    )
}

@Composable
fun WebAnyPage(url: String, title: String = " ", onBack: () -> Unit) {
    // Both values are read during composition so the factory and update lambdas can use them.
    val isDarkTheme = GrassColors.isDarkTheme()
    val backgroundColor = GrassColors.backgroundColor.toArgb()
    // System back runs the same onBack as the page's back button.
    BackHandler(onBack = onBack)

    GrassPage(
        title = title,
        onBack = onBack
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GrassPageTopSpacer()
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        setBackgroundColor(backgroundColor)
                        // A plain WebViewClient keeps followed links inside this WebView instead
                        // of opening an external browser.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        applyTheme(settings, isDarkTheme)
                        loadUrl(url)
                    }
                },
                modifier = Modifier.weight(1f),
                update = { webView ->
                    webView.setBackgroundColor(backgroundColor)
                    applyTheme(webView.settings, isDarkTheme)
                    if (webView.url != url) {
                        webView.loadUrl(url)
                    }
                }
            )
        }
    }
}

private fun applyTheme(settings: WebSettings, isDarkTheme: Boolean) {
    // API 33+ uses algorithmic darkening, API 29 to 32 use forceDark, and older versions get no
    // darkening.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        settings.isAlgorithmicDarkeningAllowed = isDarkTheme
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        settings.forceDark = if (isDarkTheme) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}
