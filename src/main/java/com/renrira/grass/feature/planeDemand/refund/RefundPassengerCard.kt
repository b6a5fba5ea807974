/*
 * Shows a refund's passengers inside a card: the refund's passengerList is parsed into passengers,
 * and each one gets a row that also receives an international flag, or a muted placeholder appears
 * when none result.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

// Lists the passengers of a refund under a section title.
@Composable
internal fun RefundPassengerCard(refund: PlaneDemandRefund) {
    val passengers = parseRefundPassengers(refund.passengerList)
    GrassCard {
        SectionTitle("退票乘机人")
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // When parsing yields no passengers, a muted "--" stands in for an otherwise empty
            // column.
            if (passengers.isEmpty()) {
                Text("--", color = GrassColors.mutedTextColor, style = MaterialTheme.typography.bodySmall)
            } else {
                // The flag is true only when isInternational is exactly 1; any other value, such
                // as 0 or 2, passes false.
                passengers.forEach { passenger ->
                    RefundPassengerRow(passenger, refund.isInternational == 1)
                }
            }
        }
    }
}
