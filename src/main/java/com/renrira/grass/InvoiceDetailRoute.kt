/*
 * Shows InvoiceDetailPage for an invoice carried as the "invoice" string argument and decoded
 * through InvoiceInfo's companion fromRouteArg. This route needs only the navigation controller
 * and no repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.feature.invoice.InvoiceDetailPage

internal class InvoiceDetailRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val arg = entry.arguments?.getString("invoice")
        // A missing argument reaches fromRouteArg as an empty string.
        InvoiceDetailPage(nav, InvoiceInfo.Companion.fromRouteArg(arg ?: ""))
    }
}
