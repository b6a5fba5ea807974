/*
 * Applies a tapped voucher, then closes the picker. With no passenger being selected, it becomes
 * the single selected voucher; otherwise it goes into a per-passenger map.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.runtime.MutableState
import com.renrira.grass.domain.common.VoucherInfo

internal class SelectVoucherAction(
    private val voucher: VoucherInfo,
    private val selectingPassengerId: MutableState<Long?>,
    private val selectedVoucherId: MutableState<Long?>,
    private val splitVoucherIds: MutableState<Map<Long, Long>>,
    private val showVoucherSelect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val passengerId = selectingPassengerId.value
        if (passengerId == null) {
            selectedVoucherId.value = voucher.id
        } else {
            // Map plus pair builds a new map and replaces any entry for the same passenger: {3 to
            // 5} + (3 to 7) gives {3 to 7}.
            splitVoucherIds.value = splitVoucherIds.value + (passengerId to voucher.id)
        }
        showVoucherSelect.value = false
    }
}
