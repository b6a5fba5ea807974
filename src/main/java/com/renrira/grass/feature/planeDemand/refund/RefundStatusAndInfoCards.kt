/*
 * Renders a refund record as two Compose cards that take the same PlaneDemandRefund and keep no
 * state of their own. RefundStatusCard shows a summary: the status text and refund number stacked
 * on the left, with the refund amount beside them. RefundInfoCard lists the record's identifiers,
 * reason, ticket type, statuses and application time under a section title, one InfoLine per
 * field.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund
import com.renrira.grass.feature.planeDemand.components.InfoLine

@Composable
internal fun RefundStatusCard(refund: PlaneDemandRefund) {
    GrassCard(modifier = Modifier.padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Weight 1f lets this column take all width left over after the amount text is
            // measured, which pushes the amount to the card's right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = refund.statusText,
                    color = GrassColors.infoColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = refund.refundNo.ifBlank { "--" },
                    color = GrassColors.mutedTextColor,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Text(
                text = refundMoney(refund.refundAmount),
                color = GrassColors.priceColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
internal fun RefundInfoCard(refund: PlaneDemandRefund) {
    GrassCard {
        SectionTitle("退票信息")
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            InfoLine("订单号", refund.orderNo)
            InfoLine("需求单号", refund.demandNo)
            InfoLine("报价单号", refund.quoteNo)
            InfoLine("退票原因", refundReasonText(refund.refundReason))
            // Only an isInternational value of exactly 1 gives the international/Hong
            // Kong-Macao-Taiwan label; 0, 2 or any other value shows domestic.
            InfoLine("机票类型", if (refund.isInternational == 1) "国际/港澳台" else "国内")
            InfoLine("商家状态", refund.merchantStatusText)
            // A userStatus of zero or below leaves the user-status line out entirely.
            if (refund.userStatus > 0) {
                InfoLine("用户状态", refund.userStatusText)
            }
            InfoLine("退票状态", refund.statusText)
            InfoLine("申请时间", refund.createdAt)
        }
    }
}
