/*
 * Renders one step of a refund chain as a Compose card built entirely from a
 * RefundChainNodeSnapshot and three flags, holding no state of its own. The header's numbered
 * marker and title use theme colors when isCurrent is true. The body lists whichever identity
 * numbers are present, then money rows whose layout depends on isOriginal. Cent amounts are
 * formatted through refundCentMoney, while the refund amount comes from the snapshot's prepared
 * text.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

// Draws one node of the refund chain: a rounded card with a numbered marker, a title,
// order details and the money rows.
@Composable
internal fun RefundChainNode(
    snapshot: RefundChainNodeSnapshot,
    title: String,
    isCurrent: Boolean,
    isOriginal: Boolean,
) {
    Surface(shape = RoundedCornerShape(9.dp), color = GrassColors.surfaceElevatedColor) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // The current node gets a solid theme-colored circle; other nodes get the same
                // color at 16% alpha. The digit color flips with it so the number stays readable
                // on either fill.
                Box(
                    modifier = Modifier.size(18.dp).background(if (isCurrent) GrassColors.themeColor else GrassColors.themeColor.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null sequence leaves the circle empty instead of showing "null". Removing
                    // font padding, setting the line height equal to the 9sp font size and nudging
                    // up by 0.5dp keep the digit centered in the 18dp circle.
                    Text(
                        text = snapshot.sequence?.toString().orEmpty(),
                        style = TextStyle(
                            color = if (isCurrent) GrassColors.onThemeColor else GrassColors.themeColor,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 9.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        modifier = Modifier.offset(y = (-0.5).dp),
                    )
                }
                Text(
                    title,
                    color = if (isCurrent) GrassColors.themeColor else GrassColors.primaryTextColor,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Each label is added only when its value is non-null and not blank, always in the
            // order order number, rebook number, ticket number. For example, orderNo "A1",
            // rebookNo "" and ticketNo null give a single line.
            val identities = buildList {
                snapshot.orderNo?.takeIf { it.isNotBlank() }?.let { add("订单号  $it") }
                snapshot.rebookNo?.takeIf { it.isNotBlank() }?.let { add("改签单号  $it") }
                snapshot.ticketNo?.takeIf { it.isNotBlank() }?.let { add("票号  $it") }
            }
            // When none of the three is present the inner column is skipped, so the outer 8dp
            // spacing does not surround an empty block.
            if ( identities.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    identities.forEach { text ->
                        Text(text, color = GrassColors.mutedTextColor, fontSize = 11.sp, lineHeight = 15.sp)
                    }
                }
            }
            // A non-original node shows four amounts in two rows: price difference and rebook fee,
            // then rebook amount paid and refund. The original node shows only the amount paid and
            // the refund.
            if (!isOriginal) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    RefundChainMoneyItem("票差价", refundCentMoney(snapshot.priceDiffCent))
                    RefundChainMoneyItem("改签手续费", refundCentMoney(snapshot.rebookFeeCent))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    RefundChainMoneyItem("改签实付", refundCentMoney(snapshot.displayPaidAmountCent))
                    // The refund amount is the only item that receives the extra true argument, in
                    // both branches.
                    RefundChainMoneyItem("退款金额", snapshot.refundAmountText, true)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    RefundChainMoneyItem("原单实付", refundCentMoney(snapshot.displayPaidAmountCent))
                    RefundChainMoneyItem("退款金额", snapshot.refundAmountText, true)
                }
            }
        }
    }
}
