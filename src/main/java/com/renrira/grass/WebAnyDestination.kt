/*
 * Opens WebAnyPage with the entry's url argument, UTF-8 decoded first.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrira.grass.feature.other.WebAnyPage

import java.net.URLDecoder

import kotlin.text.Charsets

class WebAnyDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val raw = entry.arguments?.getString("url") ?: ""
        // Decode throws on a malformed escape such as %G1, and the raw text is then kept; a+b or
        // a%20b decodes to a b.
        val url = runCatching { URLDecoder.decode(raw, Charsets.UTF_8.name()) }.getOrDefault(raw)
        WebAnyPage(nav, url)
    }
}
