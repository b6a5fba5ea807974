/*
 * Closes the voucher picker, sets the reopen-on-resume flag, then navigates to the edit route
 * built from the voucher's route argument; being a function type, instances can be passed as click
 * handlers.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renrira.grass.domain.common.VoucherInfo

internal class EditVoucherAction(
    private val nav: NavController,
    private val voucher: VoucherInfo,
    private val showVoucherSelect: MutableState<Boolean>,
    private val reopenVoucherSelectOnResume: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showVoucherSelect.value = false
        reopenVoucherSelectOnResume.value = true
        nav.navigate("common/voucher/edit/${voucher.toRouteArg()}")
    }
}
