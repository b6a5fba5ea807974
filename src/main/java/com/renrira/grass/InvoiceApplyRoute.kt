/*
 * Opens InvoiceApplyPage from a numeric "id" argument alone, wrapped in a CanInvoiceInfo where
 * only id is set and every other field keeps its default.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.feature.invoice.InvoiceApplyPage

internal class InvoiceApplyRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // A missing "id" gives 0L, and so does one that is not a valid Long, such as "abc", "7.0"
        // or a number past Long range.
        val canInvoice = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        InvoiceApplyPage(nav, commonRepo, CanInvoiceInfo(id = canInvoice))
    }
}
