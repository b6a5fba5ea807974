/*
 * Renders a translucent bottom bar whose content is chosen entirely by flags from the caller; it
 * keeps no state of its own and only forwards clicks to the given lambdas. The amount-confirm
 * section takes priority over reapply, so when canConfirmAmount and canReapply are both true, only
 * the reject and agree buttons appear. The cancel button is checked separately and can stack below
 * either section.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassBottomSafePadding
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

// Bottom action bar of the refund detail page: the refund amount with
// reject/agree buttons, or a reapply button, plus an optional cancel button.
@Composable
internal fun RefundDetailBottomActionBar(
    refund: PlaneDemandRefund,
    canConfirmAmount: Boolean,
    canReapply: Boolean,
    canCancel: Boolean,
    cancelSubmitting: Boolean,
    onReject: () -> Unit,
    onAgree: () -> Unit,
    onReapply: () -> Unit,
    onCancel: () -> Unit,
) {
    // The bottom inset comes from grassBottomSafePadding with 30.dp and 8.dp and sits under the
    // column, opposite the fixed 10.dp top padding.
    val bottomPadding = grassBottomSafePadding(30.dp, 8.dp)
    // The surface color at alpha 0.94 lets the content behind the bar show faintly through it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = GrassColors.surfaceColor.copy(alpha = 0.94f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When canConfirmAmount, canReapply and canCancel are all false, the column is empty
            // and only the padded surface remains.
            if (canConfirmAmount) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("退款金额", color = GrassColors.mutedTextColor, fontSize = 13.sp)
                    // refund is read only here, formatted by refundMoney.
                    Text(
                        text = refundMoney(refund.refundAmount),
                        modifier = Modifier.padding(start = 8.dp),
                        color = GrassColors.priceColor,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight 1f in a row spaced 12.dp, so they split the width
                    // equally; reject is unfilled to set it apart from agree.
                    GrassBottomButton(
                        text = "拒绝",
                        modifier = Modifier.weight(1f),
                        filled = false,
                        onClick = onReject,
                    )
                    GrassBottomButton(
                        text = "同意",
                        modifier = Modifier.weight(1f),
                        onClick = onAgree,
                    )
                }
            } else if (canReapply) {
                GrassBottomButton(
                    text = "重新发起",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onReapply,
                )
            }
            if (canCancel) {
                // While cancelSubmitting is true, the label switches to a processing text and
                // enabled is false, so onCancel cannot fire again until the caller clears the
                // flag.
                GrassBottomButton(
                    text = if (cancelSubmitting) "处理中…" else "取消退票",
                    modifier = Modifier.fillMaxWidth(),
                    filled = false,
                    contentColor = GrassColors.errorColor,
                    enabled = !cancelSubmitting,
                    onClick = onCancel,
                )
            }
        }
    }
}
