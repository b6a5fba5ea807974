/*
 * Draws the passenger card of a plane demand order. It shows the chosen common passengers, topped
 * up with others so that up to two rows appear, plus a button that sets showPassengerSelect for
 * the caller to act on. selectedPassengerIds is the only record of the choice, and each row's tick
 * is computed from it again on every composition. Tapping a row adds or removes its id, and the
 * edit action navigates to an edit route built from that passenger. OrderPassengerRow reuses
 * PassengerSelectItem, handing it a one-element set that stands for this row's tick.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

/**
 * selectedPassengerIds is shared with the caller, so a choice made elsewhere changes which rows
 * appear here.
 */
internal class PassengerCardItem(

    private val commonPassengers: List<PassengerInfo>,

    private val showPassengerSelect: MutableState<Boolean>,

    private val selectedPassengerIds: MutableState<List<Int>>,

    private val demand: PlaneDemandInfo,

    private val nav: NavController,

) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {

        GrassCard(Modifier.padding(horizontal = 16.dp)) {

            Text("选择乘机人", fontWeight = FontWeight.SemiBold)

            // Selected passengers, topped up with unselected ones so at least two are shown
            val selected = commonPassengers.filter { it.id in selectedPassengerIds.value }.toMutableList()

            // For example, with three passengers A, B, C and only B selected, the extras are A and
            // C. take(1) adds A, so B and A are shown. With none selected, the first two
            // passengers in the list are shown. With fewer than two passengers in the list, fewer
            // rows are shown.
            if (selected.size < 2) {

                // Extras are matched by id, so a selected passenger never appears twice.
                val extras = commonPassengers.filter { p -> selected.none { it.id == p.id } }

                selected += extras.take(2 - selected.size)

            }

            // Selected passengers come out in commonPassengers order, not in the order they were
            // picked. An id missing from commonPassengers shows no row.
            selected.forEach { p ->

                OrderPassengerRow(

                    item = p,

                    isInternational = demand.isInternational == 1,

                    selected = p.id in selectedPassengerIds.value,

                    onEdit = { nav.navigate("common/passenger/edit/${p.toRouteArg()}") },

                    onSelect = {

                        selectedPassengerIds.value = when {

                            // Tapping a ticked row removes its id. List minus removes only the
                            // first match.
                            p.id in selectedPassengerIds.value -> selectedPassengerIds.value - p.id

                            // An id is added only if the passenger passes canSelectOrderPassenger
                            // for this demand's domestic or international type. Otherwise the list
                            // is assigned back unchanged.
                            p.canSelectOrderPassenger(demand.isInternational == 1) -> selectedPassengerIds.value + p.id

                            else -> selectedPassengerIds.value

                        }

                    },

                )

            }

            // clip comes before background so the theme colour is drawn inside the button shape.
            // The whole box is the click target.
            Box(

                Modifier

                    .align(Alignment.CenterHorizontally)

                    .padding(top = 6.dp)

                    .width(120.dp)

                    .height(30.dp)

                    .clip(GrassButtonDefaults.shape)

                    .background(GrassColors.themeColor)

                    .clickable { showPassengerSelect.value = true },

                contentAlignment = Alignment.Center,

            ) {

                Text("更多乘机人", fontSize = 14.sp, color = GrassColors.onThemeColor)

            }

        }

    }

}

/** A passenger row of the card, drawn like the sheet's row; its tick comes from the card's own list. */
@Composable
private fun OrderPassengerRow(
    item: PassengerInfo,
    isInternational: Boolean,
    selected: Boolean,
    onEdit: () -> Unit,
    onSelect: () -> Unit,
) {
    // PassengerSelectItem is built and invoked at once. Its pendingIds is made fresh each
    // composition from selected, so the tick follows the card's list. certNo is the passport for
    // international demands and the ID card number otherwise.
    PassengerSelectItem(
        toggleSelection = onSelect,
        passenger = item,
        onEdit = { onEdit() },
        international = isInternational,
        certNo = if (isInternational) item.passport else item.idCard,
        pendingIds = mutableStateOf(if (selected) setOf(item.id) else emptySet()),
    )()
}
