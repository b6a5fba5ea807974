/*
 * Renders the remark card for one refund in a lazy list, turning its raw remarkRecords into the
 * card's list with parseRemarks.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

class RefundRemarkItem(
    private val item: PlaneDemandRefund,
    private val remarkMode: MutableState<String?>,
    private val showAllRemarks: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The parse runs again on every recomposition, because the result is not remembered.
        val records = parseRemarks(item.remarkRecords)
        // The card only writes the caller's states: reply sets remarkMode to "reply" and show-all
        // sets showAllRemarks to true.
        RefundRemarkCard(
            remarks = records,
            onReply = { remarkMode.value = "reply" },
            onShowAll = { showAllRemarks.value = true },
        )
    }
}
