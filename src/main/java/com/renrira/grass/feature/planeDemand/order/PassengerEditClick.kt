/*
 * Adapts an edit callback and one passenger into a no-argument click handler.
 */
package com.renrira.grass.feature.planeDemand.order

import com.renrira.grass.domain.common.PassengerInfo

internal class PassengerEditClick(
    private val onEdit: (PassengerInfo) -> Unit,
    private val passenger: PassengerInfo,
) : () -> Unit {
    override fun invoke() = onEdit(passenger)
}
