/*
 * Opens InvoiceApplyPage for a single item carried as the entry's "item" string argument.
 * CanInvoiceInfo.fromRouteArg decodes that string, and the result goes to the page with the
 * navigation controller and repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.feature.invoice.InvoiceApplyPage

internal class InvoiceApplyItemRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val arg = entry.arguments?.getString("item")
        // If the bundle or the key is absent, an empty string is passed to fromRouteArg instead of
        // null.
        InvoiceApplyPage(nav, commonRepo, CanInvoiceInfo.fromRouteArg(arg ?: ""))
    }
}
