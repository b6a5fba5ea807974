/*
 * Renders the invoice screen's scrolling list from state the caller owns. A shared tab index picks
 * the content: tab 0 shows invoiceable items grouped under date headers, and any other value shows
 * invoices already applied for. The list reads tab, canList and applied during composition, so
 * writing to any of them rebuilds it. Both kinds of card navigate by appending the item's
 * toRouteArg() to a route. The summary card comes first and the bottom spacer last.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.InvoiceInfo

/**
 * Holds references to state created elsewhere and never replaces them; it only reads them, except
 * through navigation.
 */
private class InvoiceListBody(
    private val tab: MutableIntState,
    private val canList: MutableState<List<CanInvoiceInfo>>,
    private val nav: NavController,
    private val applied: MutableState<List<InvoiceInfo>>,
) {

    @Composable
    operator fun BoxScope.invoke(scrollModifier: Modifier) {
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = scrollModifier,
            contentPadding = PaddingValues(horizontal = 22.dp),
        ) {
            item { InvoiceSummaryCard() }
            // Only 0 selects the invoiceable list; 1, 2 or any other value falls through to the
            // applied list.
            if (tab.intValue == 0) {
                // groupBy keeps the order in which each groupDate first appears and does not sort.
                // For example, dates Mar, Feb, Mar give a Mar header over two cards, then a Feb
                // header over one.
                val grouped = canList.value.groupBy { it.groupDate }
                grouped.forEach { (month, items) ->
                    if (month.isNotBlank()) {
                        // The "month-" and "can-" prefixes keep header keys apart from card keys.
                        // LazyColumn rejects duplicate keys, so two items with the same id would
                        // fail.
                        item(key = "month-$month") {
                            Text(
                                text = month,
                                modifier = Modifier.padding(top = 14.dp),
                                color = GrassColors.primaryTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Qualifying the receiver makes this call LazyListScope.items rather than
                    // anything reached through the local list, which is also named items.
                    this@LazyColumn.items(items, key = { "can-${it.id}" }) { bill ->
                        CanInvoiceCard(
                            item = bill,
                            onApply = {
                                nav.navigate("invoice/applyInfo/${bill.toRouteArg()}")
                            },
                        )
                    }
                }
            } else {
                // The key joins orderNo and createdAt with no separator, so every pair must
                // produce a distinct string.
                this@LazyColumn.items(applied.value, key = { "${it.orderNo}${it.createdAt}" }) { bill ->
                    AppliedInvoiceCard(
                        invoice = bill,
                        onDetail = {
                            nav.navigate("invoice/detail/${bill.toRouteArg()}")
                        },
                    )
                }
            }
            // Added after either branch, so the spacer always ends the list.
            item { InvoiceFooter() }
        }
    }
}

/**
 * The card at the head of the list, under the title bar: how the invoices are issued.
 */
@Composable
private fun InvoiceSummaryCard() {
    GrassPageTopSpacer(65.dp)
    GrassCard { Text("开具电子普通发票，开票后发送至您填写的电子邮箱", color = GrassColors.mutedTextColor, fontSize = 12.sp) }
}

@Composable
private fun InvoiceFooter() = GrassPageBottomSpacer()
