/*
 * Shows one quote as a card: the merchant name beside the adult price in the price color, then two
 * labelled lines for the caller-supplied validity text and the flight text that quote.flightText
 * builds from the demand.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.components.InfoLine

@Composable
internal fun PlaneDemandQuoteInfoItem(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo,
    quoteValidText: String
) {
    GrassCard {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the name only the width the price leaves over, so a long name wraps
            // instead of pushing the price off the row.
            Text(quote.merchantName, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(quote.adultPrice, color = GrassColors.priceColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        InfoLine("价格有效期", quoteValidText)
        InfoLine("航班", quote.flightText(demand))
    }
}
