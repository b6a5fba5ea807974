/*
 * Runs a voucher deletion through the repository and turns its CommonResult into user feedback: a
 * success toast plus back navigation, or an error toast.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.navigation.NavController

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.VoucherInfo

// Deletes the voucher, then leaves the form on success or shows the error message.
internal suspend fun deleteVoucher(repository: CommonRepository, initial: VoucherInfo, navController: NavController) {
    when (val result = repository.deleteVoucher(initial)) {
        is CommonResult.Success -> {
            ToastTopUtil.pop("删除成功", yes = true)
            // Popping only after success keeps the form open on failure, so the user can retry.
            navController.popBackStack()
        }
        is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
    }
}
