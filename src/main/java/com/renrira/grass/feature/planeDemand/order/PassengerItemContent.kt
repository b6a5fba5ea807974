/*
 * Draws one passenger row for a lazy list: invoke takes the passenger at the given index, picks
 * its passport or ID card number by the international flag, and puts a PassengerSelectItem inside
 * a rounded surface. The same pendingIds state object is passed to both the toggle action and the
 * row.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.PassengerInfo

class PassengerItemContent(
    private val items: List<PassengerInfo>,
    private val international: Boolean,
    private val pendingIds: MutableState<Set<Int>>,
    private val onEdit: (PassengerInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws when index is outside items, so the lazy list must be sized from this same list.
        val passenger = items[index]
        // International trips are identified by passport, domestic ones by ID card
        val certNo = if (international) passenger.passport else passenger.idCard
        val onToggle = PassengerToggleSelection(passenger, international, pendingIds)
        // The clip and the surface shape both round corners by 12.dp; keep the two equal.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            color = GrassColors.surfaceColor,
        ) {
            PassengerSelectItem(
                toggleSelection = onToggle,
                passenger = passenger,
                onEdit = onEdit,
                international = international,
                certNo = certNo,
                pendingIds = pendingIds,
            )()
        }
    }
}
