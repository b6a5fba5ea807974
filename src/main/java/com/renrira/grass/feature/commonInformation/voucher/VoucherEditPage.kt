/*
 * Opens the voucher form in edit mode, handing it the navigation controller, repository and the
 * voucher to edit.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.VoucherInfo

/** 报销凭证编辑页 */
@Composable
fun VoucherEditPage(nav: NavController, repo: CommonRepository, voucher: VoucherInfo) {
    // Setting isEdit to true is the only thing that sets this page apart from other callers of the
    // shared form.
    VoucherFormPageV2(nav, repo, voucher, isEdit = true)
}
