/*
 * Renders one invoice as a scrolling list of cards built only from the InvoiceInfo passed in, with
 * no loading step. InvoiceOrderSummary.from turns goodInfo into the trip fields. Shared spacer
 * lambdas from InvoiceDetailPageSingletons pad the top and bottom of the list.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.feature.planeDemand.components.InfoLine

/**
 * One applied invoice, drawn from the route's InvoiceInfo alone: state and total, the trip it was
 * asked for (from goodInfo), the title's details, and the other information.
 */
@Composable
fun InvoiceDetailPage(nav: NavController, invoice: InvoiceInfo) {
    // Not wrapped in remember, so goodInfo is parsed again on every recomposition of the page.
    val order = InvoiceOrderSummary.from(invoice.goodInfo)
    GrassPage(title = "发票详情", onBack = { nav.popBackStack() }) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = InvoiceDetailPageSingletons.topSpacerItem)
            item {
                GrassCard {
                    Text(invoice.stateText, color = GrassColors.infoColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // feeText is printed as given after the ¥ sign, with no formatting applied
                    // here.
                    Text("票据总额  ¥${invoice.feeText}", modifier = Modifier.padding(top = 6.dp), color = GrassColors.primaryTextColor, fontSize = 14.sp)
                    // The trip lines show only what goodInfo holds.
                    if (order.depCity.isNotBlank() || order.arrCity.isNotBlank()) InfoLine(invoice.sourceText, "${order.depCity} - ${order.arrCity}")
                    // Each trip line stands alone: a blank departure time or an empty passenger
                    // list hides only that line. The route line above shows when either city is
                    // present, so one blank side still prints its dash.
                    if (order.departureText.isNotBlank()) InfoLine("出发时间", order.departureText)
                    // Names are joined with the Chinese enumeration comma, so two names A and B
                    // show as "A、B".
                    if (order.passengerNames.isNotEmpty()) InfoLine("乘机人", order.passengerNames.joinToString("、"))
                }
            }
            // The title details and the other information come from their own composables, and
            // each takes the whole invoice.
            item { GrassCard { InvoiceInfoSheetContent(invoice) } }
            item { OtherInfoItem(invoice) }
            item(content = InvoiceDetailPageSingletons.bottomSpacerItem)
        }
    }
}
