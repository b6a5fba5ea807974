/*
 * Validates the apply form and submits one invoice request, then leaves the screen on success. The
 * checks run in a fixed order (blank email, email format, then a header for the chosen mode), and
 * the first failure shows a toast and returns before the repository is called. Split choices whose
 * header id is no longer in vouchers are dropped before submission. On success the previous back
 * stack entry is flagged to refresh, and the detail route replaces the current screen.
 */
package com.renrira.grass.feature.invoice

import android.util.Patterns
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.VoucherInfo

/**
 * 校验并提交开票申请，成功后跳转发票详情页。
 */
@Suppress("LongParameterList")
internal suspend fun submitInvoiceApply(
    selectedVoucher: VoucherInfo?,
    splitVouchers: Map<Long, VoucherInfo>,
    repo: CommonRepository,
    canInvoice: CanInvoiceInfo,
    nav: NavController,
    emailState: MutableState<String>,
    isSplitState: MutableState<Boolean>,
    selectedVoucherIdState: MutableState<Long>,
    selectedRemarksState: MutableState<Set<Int>>,
    splitVoucherIdsState: MutableState<Map<Long, Long>>,
    vouchers: List<VoucherInfo>,
) {
    if (emailState.value.isBlank()) {
        ToastTopUtil.pop("请输入电子邮箱", false, true)
        return
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(emailState.value).matches()) {
        ToastTopUtil.pop("邮箱格式错误", false, true)
        return
    }
    // In non-split mode selectedVoucher is only checked for null; the id actually sent comes from
    // selectedVoucherIdState.
    if (!isSplitState.value && selectedVoucher == null) {
        ToastTopUtil.pop("请选择发票抬头", false, true)
        return
    }
    if (isSplitState.value && splitVouchers.isEmpty()) {
        ToastTopUtil.pop("请选择发票抬头", false, true)
        return
    }

    // 只保留抬头仍在当前抬头列表中的拆分选择
    val validSplitVoucherIds =
        splitVoucherIdsState.value
            .filter { (_, voucherId) ->
                vouchers.any { it.id == voucherId }
            }

    when (
        val result =
            repo.applyInvoice(
                canInvoiceIds = listOf(canInvoice.id),
                invoiceHeadId = selectedVoucherIdState.value,
                email = emailState.value,
                ps = selectedRemarksState.value.sorted(),
                isSplit = isSplitState.value,
                splitInvoiceHeads = validSplitVoucherIds,
            )
    ) {
        is CommonResult.Error -> ToastTopUtil.pop(result.message, false, false, true)
        is CommonResult.Success -> {
            ToastTopUtil.pop(message = "申请成功", isSuccess = true)
            // If there is no previous entry, the safe calls skip the refresh flag.
            nav.previousBackStackEntry?.savedStateHandle?.set(InvoiceRefreshAfterMutationKey, true)
            // Read before navigating, because navigate changes currentDestination to the detail
            // page.
            val currentDestinationId = nav.currentDestination?.id
            nav.navigate("invoice/detail/${result.data.toRouteArg()}") {
                // Popping the current page inclusively means Back from detail skips this form; if
                // the id is null, nothing is popped.
                currentDestinationId?.let { destinationId ->
                    popUpTo(destinationId) { inclusive = true }
                }
            }
        }
    }
}
