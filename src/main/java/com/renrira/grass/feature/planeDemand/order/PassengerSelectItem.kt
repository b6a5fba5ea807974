/*
 * Draws one passenger row in a selection list and formats the name shown for an order. The edit
 * icon passes the passenger to onEdit through a PassengerEditClick. The text column and the check
 * circle both call the same toggleSelection callback. The checked state is read from the shared
 * pendingIds state, so a toggle that writes there recomposes the rows that read it. The
 * international flag chooses between passport and ID-card wording and selects the passport-style
 * name.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.feature.commonInformation.CommonCheckCircle

/**
 * Passenger option card in the passenger select sheet.
 * The edit icon edits the passenger; the text column and the check circle toggle its selection.
 */
internal class PassengerSelectItem(
    private val toggleSelection: () -> Unit,
    private val passenger: PassengerInfo,
    private val onEdit: (PassengerInfo) -> Unit,
    private val international: Boolean,
    private val certNo: String,
    private val pendingIds: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 15 dp edit icon is a separate click target from the column, so tapping it edits
            // without toggling selection.
            Image(
                painter = painterResource(R.drawable.common_edit),
                contentDescription = "编辑乘机人",
                modifier = Modifier
                    .size(15.dp)
                    .grassPressScaleClickable(
                        onClick = PassengerEditClick(
                            onEdit = onEdit,
                            passenger = passenger,
                        ),
                        1.2f,
                    ),
                colorFilter = ColorFilter.tint(GrassColors.infoColor),
            )
            Column(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f)
                    .clickable(onClick = toggleSelection),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = displayOrderName(passenger, international),
                    color = GrassColors.primaryTextColor,
                    fontWeight = FontWeight.Medium,
                )
                val certType = if (international) "护照" else "身份证"
                val missingText = if (international) "未补充护照" else "未补充身份证"
                // A blank certNo, including one of only spaces, counts as missing. The row then
                // shows the missing-certificate text in the price colour instead of a number.
                val isMissing = certNo.isBlank()
                Text(
                    text = "$certType  ${if (isMissing) missingText else certNo}",
                    color = if (isMissing) GrassColors.priceColor else GrassColors.mutedTextColor,
                    fontSize = 12.sp,
                )
            }
            // This is read during composition, so a change to pendingIds recomposes this row and
            // updates the check.
            val isSelected = pendingIds
                .value
                .contains(passenger.id)
            CommonCheckCircle(
                checked = isSelected,
                onClick = toggleSelection,
            )
        }
    }
}

/** International tickets carry the passport spelling (surname/given names); a blank one falls back to the name. */
internal fun displayOrderName(passenger: PassengerInfo, international: Boolean): String {
    // Joins the non-blank parts with a slash. Surname "LI" and given names "MING" give "LI/MING";
    // given names "MING" alone give "MING" with no slash; both blank give an empty string.
    val passportName = listOf(passenger.surName, passenger.givenNames).filter { it.isNotBlank() }.joinToString("/")
    // Domestic trips use name. International trips use the passport spelling, falling back to name
    // when it is blank. A result that is still blank shows "--".
    return (if (international) passportName.ifBlank { passenger.name } else passenger.name).ifBlank { "--" }
}
