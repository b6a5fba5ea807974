/*
 * Draws the bottom bar of the order page: the total price with a tax label, a tappable details
 * control, and a pay button. The caller builds the class with plain values and MutableState
 * holders it owns, then calls invoke from composable code. Tapping the details control only sets
 * showPriceDetail to true. Tapping pay launches a coroutine in the given scope and passes the
 * shared state holders on to one of two order functions. That coroutine can outlive the tap, so
 * any state it changes is seen through those holders.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandBuyResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.domain.planeDemand.money
import com.renrira.grass.feature.pay.PayCenterLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The contact fields, knownOrderNo, existingUnpaidOrder and isSubmitting are handed on as
 * MutableState objects, not as values. The called order function therefore reads whatever they
 * hold when the coroutine runs and can write back into them.
 */
internal class PlaneDemandOrderPrePageBottomActionBar(
    private val total: Double,
    private val quote: PlaneDemandQuote,
    private val demand: PlaneDemandInfo,
    private val showPriceDetail: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val hasExistingOrderHint: Boolean,
    private val selectedPassengers: List<PassengerInfo>,
    private val repo: PlaneDemandRepository,
    private val payCenter: PayCenterLauncher,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val contactEmail: MutableState<String>,
    private val knownOrderNo: MutableState<String?>,
    private val existingUnpaidOrder: MutableState<PlaneDemandBuyResult?>,
) {
    /**
     * The rowScope argument is not used in the body. The inner Row's own scope is what supplies
     * Modifier.weight to the price column.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The spacing of 12.dp applies between the three children: the price column, the details
        // control and the pay button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f makes this column take all the width left after the details control
            // and the fixed 88.dp button, so a long price squeezes only this column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Totals of zero or less show the placeholder "---", as does a negative value. For
                // example, 0.0 gives "---", while 1280.5 is passed to money together with
                // quote.currency.
                Text(
                    text = total.takeIf { it > 0 }?.let { money(it, quote.currency) } ?: "---",
                    style = MaterialTheme.typography.titleLarge,
                    color = GrassColors.priceColor,
                    fontWeight = FontWeight.Bold
                )
                // Only an isInternational value of exactly 1 selects the first label. Any other
                // value, including 0 or 2, selects the second.
                Text(
                    text = if (demand.isInternational == 1) "(含税费)" else "(含机建燃油)",
                    style = MaterialTheme.typography.labelSmall,
                    color = GrassColors.tertiaryTextColor
                )
            }
            // The fixed 40.dp height matches the button height, so the tap area of the details
            // control spans the whole bar height.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .height(40.dp)
                    .clickable { showPriceDetail.value = true },
            ) {
                Text(
                    text = "明细",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light,
                    color = GrassColors.secondaryTextColor
                )
                Icon(
                    Icons.Rounded.KeyboardArrowUp,
                    contentDescription = null,
                    tint = GrassColors.secondaryTextColor,
                    modifier = Modifier.height(14.dp)
                )
            }
            // The bar only reads isSubmitting and never sets it. While it is true, the button is
            // disabled and shows its processing label. Any reset back to false must come from code
            // that holds the same state object.
            GrassBottomButton(
                if (isSubmitting.value) "处理中" else "去支付",
                modifier = Modifier.width(88.dp),
                height = 40.dp,
                fontSize = 15.sp,
                enabled = !isSubmitting.value,
                onClick = {
                    scope.launch {
                        // hasExistingOrderHint is a constructor value fixed when the bar is built,
                        // not re-read from existingUnpaidOrder. The existing-order path receives
                        // no knownOrderNo.
                        if (hasExistingOrderHint) {
                            // This call receives existingUnpaidOrder and the contact fields, as
                            // well as isSubmitting.
                            internalPayExistingMockOrder(
                                quote,
                                demand,
                                selectedPassengers,
                                repo,
                                payCenter,
                                total,
                                contactName,
                                contactPhone,
                                contactEmail,
                                isSubmitting,
                                existingUnpaidOrder
                            )
                        } else {
                            // This call takes the same arguments as the existing-order path, plus
                            // knownOrderNo placed before existingUnpaidOrder.
                            internalCreateMockOrderAndPay(
                                quote,
                                demand,
                                selectedPassengers,
                                repo,
                                payCenter,
                                total,
                                contactName,
                                contactPhone,
                                contactEmail,
                                isSubmitting,
                                knownOrderNo,
                                existingUnpaidOrder
                            )
                        }
                    }
                }
            )
        }
    }
}
