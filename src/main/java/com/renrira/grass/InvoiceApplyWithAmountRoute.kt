/*
 * Opens InvoiceApplyPage with an id and an amount, both read as strings from the back-stack entry
 * and packed into one CanInvoiceInfo.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.feature.invoice.InvoiceApplyPage

internal class InvoiceApplyWithAmountRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // This is parsed the same way as the id-only route: a missing value or a non-Long such as
        // "abc" or "99999999999999999999" becomes 0L.
        val canInvoice = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        // "amount" becomes priceFen, in fen. Only whole numbers in Int range parse, so "12.5", "3000000000" or
        // a missing value all give 0.
        val amount = entry.arguments?.getString("amount")?.toIntOrNull() ?: 0
        // The two parsed values are passed as named arguments, so id and priceFen cannot be
        // swapped even though both are numbers.
        InvoiceApplyPage(
            nav,
            commonRepo,
            CanInvoiceInfo(id = canInvoice, priceFen = amount),
        )
    }
}
