/*
 * Builds one clickable demand card in a list. Two status helpers decide which action buttons
 * appear. Status 10, 20 or 30 allows cancel, and status 30 with an order number allows pay. The
 * card only lays out the demand's display fields, and taps go back through the three callbacks.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

/** 待报价、报价中、待支付的需求可在列表撤销。 */
internal val PlaneDemandInfo.canCancelFromList: Boolean
    get() = statusValue == 10 || statusValue == 20 || statusValue == 30

/** 待支付且已有订单号的需求可在列表去支付。 */
internal val PlaneDemandInfo.canPayFromList: Boolean
    get() = statusValue == 30 && orderNo.isNotBlank()

/**
 * One demand of the list: route, status, date, passengers, cabin, time window or flight, the
 * lowest quote, and the cancel and pay actions the demand's state allows.
 */
@Composable
internal fun DemandSummaryCard(
    demand: PlaneDemandInfo,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    onCancelRequest: () -> Unit,
    onShowPayment: () -> Unit,
) {
    // The whole card opens the demand, and 1.02f is passed as the press scale.
    GrassCard(modifier = modifier.grassPressScaleClickable(onOpen, 1.02f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${demand.depName} → ${demand.arrName}",
                modifier = Modifier.weight(1f),
                color = GrassColors.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = demand.statusText, color = GrassColors.themeColor, fontSize = 13.sp)
        }
        // Parts are joined as they are, so a blank field still leaves its separator.
        Text(
            text = listOf(demand.dateText, demand.passengerText, demand.cabinText).joinToString(" · "),
            modifier = Modifier.padding(top = 6.dp),
            color = GrassColors.secondaryTextColor,
            fontSize = 13.sp,
        )
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A specified flight shows the airline and flight number; otherwise the departure time
            // window is shown.
            Text(
                text = if (demand.specifiedFlightEnabled) "指定航班 ${demand.airline} ${demand.flightNo}" else "出发时间 ${demand.timeRange}",
                modifier = Modifier.weight(1f),
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp,
            )
            // With no quote yet the price is left out and the left text takes the full row.
            if (demand.amount.isNotBlank()) {
                Text(text = demand.amount, color = GrassColors.priceColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The action row and the 10dp gap above it appear only if at least one button applies.
        if (demand.canCancelFromList || demand.canPayFromList) {
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (demand.canCancelFromList) {
                    GrassBottomButton(text = "撤销需求", modifier = Modifier.width(96.dp), filled = false, height = 36.dp, fontSize = 14.sp, onClick = onCancelRequest)
                }
                if (demand.canPayFromList) {
                    // Paying needs status 30, which also allows cancelling, so the pay button
                    // always follows the cancel button and this gap separates them.
                    Spacer(Modifier.width(10.dp))
                    GrassBottomButton(text = "去支付", modifier = Modifier.width(96.dp), height = 36.dp, fontSize = 14.sp, onClick = onShowPayment)
                }
            }
        }
    }
}
