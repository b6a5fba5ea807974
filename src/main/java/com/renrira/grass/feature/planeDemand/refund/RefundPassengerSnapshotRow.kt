/*
 * Renders one passenger's refund card: a header with name and type badge, a certificate and ticket
 * line, then either the rebook chain or two rows of amounts. The amount rows use RefundMoneyItem
 * from this package, whose weight(1f) splits each Row evenly, so a domestic fare row has three
 * equal columns and an international one has two. The international flag comes from the caller,
 * not from the passenger snapshot.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

/**
 * 乘机人退票卡片。
 *
 * 国际线使用票价/税费字段；国内线使用票价/机建/燃油字段；改签退展示退签链路。
 */
@Composable
internal fun RefundPassengerRow(
    passenger: RefundPassengerSnapshot,
    international: Boolean,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = GrassColors.backgroundColor.copy(alpha = 0.65f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank name shows "--"; fill = false lets a long name shrink without taking
                // extra width, so the badge follows the name directly.
                Text(
                    passenger.name.ifBlank { "--" },
                    color = GrassColors.primaryTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Surface(
                    shape = CircleShape,
                    color = GrassColors.themeLightColor,
                ) {
                    // Passenger type badge
                    Text(
                        passenger.typeText,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = GrassColors.primaryTextColor,
                        fontSize = 11.sp,
                    )
                }
                // This weighted spacer shares the leftover width with the name, so a short name
                // and its badge stay at the start, while a long name gets at most half of the
                // width the badge leaves.
                Spacer(modifier = Modifier.weight(1f))
            }
            // The ticket part is added only for a non-blank ticket number: "123" appends two
            // spaces, then "票号 123"; a blank one leaves just the certificate type and masked
            // number.
            Text(
                "${passenger.certTypeText} ${passenger.maskedCertNo}${if (passenger.ticketNo.isBlank()) "" else "  票号 ${passenger.ticketNo}"}",
                color = GrassColors.mutedTextColor,
                style = MaterialTheme.typography.labelMedium,
            )
            // A rebook refund with an empty chain falls back to the flat amount rows below, so
            // amounts are still shown when no chain data is present.
            if (passenger.isRebookRefund && passenger.refundChain.isNotEmpty()) {
                // In this branch the chain replaces both amount rows, so no separate fee or
                // refundable item is drawn.
                RefundChain(passenger.refundChain)
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    RefundMoneyItem("票价", passenger.ticketPrice)
                    // International fares carry one combined tax field, while domestic fares split
                    // it into airport tax and fuel surcharge.
                    if (international) {
                        RefundMoneyItem("税费", passenger.tax)
                    } else {
                        RefundMoneyItem("机建", passenger.airportTax)
                        RefundMoneyItem("燃油", passenger.fuelTax)
                    }
                }
                // The second row always holds exactly two items, so fee and refundable amount each
                // take half the width.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    RefundMoneyItem("手续费", passenger.refundFee)
                    // true gives the refundable amount the price colors and semibold weight, so it
                    // stands out from the other items.
                    RefundMoneyItem("应退金额", passenger.refundableAmount, true)
                }
            }
        }
    }
}
