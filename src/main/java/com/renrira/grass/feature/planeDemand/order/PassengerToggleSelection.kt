package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState

import com.renrira.grass.domain.common.PassengerInfo

internal class PassengerToggleSelection(
    private val passenger: PassengerInfo,
    private val international: Boolean,
    private val pendingIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        val current = pendingIds.value
        // Deselecting always works. Adding needs canSelectOrderPassenger, or the set is left as it
        // was. New sets are assigned rather than mutated, so observers see each change.
        pendingIds.value =
            if (current.contains(passenger.id)) {
                current - passenger.id
            } else if (passenger.canSelectOrderPassenger(international)) {
                current + passenger.id
            } else {
                current
            }
    }
}

/**
 * A passenger can be ordered for only with the certificate the trip needs: a passport abroad, an
 * ID card at home.
 */
internal fun PassengerInfo.canSelectOrderPassenger(international: Boolean): Boolean =
    (if (international) passport else idCard).isNotBlank()
