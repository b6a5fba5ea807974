/*
 * Opens VoucherEditPage by decoding the entry's "voucher" string argument with
 * VoucherInfo.fromRouteArg and passing the result on with the navigation controller and
 * repository.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.feature.commonInformation.voucher.VoucherEditPage

internal class VoucherEditRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val voucherArg = entry.arguments?.getString("voucher")
        // An absent bundle or key is replaced with an empty string, so fromRouteArg always gets a
        // non-null input.
        VoucherEditPage(nav, commonRepo, VoucherInfo.fromRouteArg(voucherArg ?: ""))
    }
}
