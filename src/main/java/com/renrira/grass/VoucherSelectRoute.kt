/*
 * Shows VoucherSelectPage with just the navigation controller and repository. Nothing is read from
 * the back-stack entry, so the page gets no starting voucher from the route.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.commonInformation.voucher.VoucherSelectPage

internal class VoucherSelectRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) = VoucherSelectPage(nav, commonRepo)
}
