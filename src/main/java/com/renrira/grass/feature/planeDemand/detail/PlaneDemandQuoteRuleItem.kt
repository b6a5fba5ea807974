/*
 * Shows one quote's refund and change rules in a titled card, used as a single item of a lazy
 * list.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

internal class PlaneDemandQuoteRuleItem(
    private val quote: PlaneDemandQuote,
) {
    @Composable
    fun LazyItemScope.Item() {
        GrassCard {
            SectionTitle("退改")
            // The rule details come only from the quote passed in at construction.
            RuleGroup(quote)
        }
    }
}
