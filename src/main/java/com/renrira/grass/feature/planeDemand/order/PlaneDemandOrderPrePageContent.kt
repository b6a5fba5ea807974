/*
 * Renders the pre-order page for a plane demand quote as one vertically scrolling list of six
 * sections in fixed order: header, quote, itinerary, passengers, contact and footer. The class
 * only holds what those sections need and passes it on. Its MutableState fields belong to the
 * caller, so the itinerary toggle, the selected passenger ids and the typed contact details that
 * child sections write are seen by the caller too.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

internal class PlaneDemandOrderPrePageContent(
    private val quote: PlaneDemandQuote,
    private val demand: PlaneDemandInfo,
    private val quoteValidText: String,
    private val showItinerary: MutableState<Boolean>,
    private val commonPassengers: List<PassengerInfo>,
    private val showPassengerSelect: MutableState<Boolean>,
    private val selectedPassengerIds: MutableState<List<Int>>,
    private val nav: NavController,
    private val showContacts: MutableState<Boolean>,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val contactEmail: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        LazyColumn(
            reverseLayout = false,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(vertical = 12.dp)
        ) {
            item { HeaderSection() }
            item { PlaneDemandQuoteSection(quote, demand, quoteValidText) }
            item { ItinerarySection(demand, quote, showItinerary) }
            item {
                // The card is built first and then called with this item's scope as its receiver.
                PassengerCardItem(
                    commonPassengers,
                    showPassengerSelect,
                    selectedPassengerIds,
                    demand,
                    nav
                )(this)
            }
            item {
                ContactCardItem(
                    showContacts,
                    contactName,
                    contactPhone,
                    demand,
                    contactEmail
                )(this)
            }
            item { FooterSection() }
        }
    }
}
