/*
 * Shows InvoicePage without reading any route arguments here; instead the back-stack entry's own
 * SavedStateHandle goes to the page.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.invoice.InvoicePage

internal class InvoiceRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) = InvoicePage(nav, commonRepo, entry.savedStateHandle)
}
