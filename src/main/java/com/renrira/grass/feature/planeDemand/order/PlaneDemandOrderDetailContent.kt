/*
 * Renders the order detail screen body as a lazy column. It starts with a top spacer, then shows
 * either a centered loading spinner while the detail state is null or the title, top cards and
 * main order card once it is set. The receipt and cancel-record state is owned by the caller: the
 * callbacks handed to TopCards only write into the MutableState holders passed in, and the caller
 * observes them.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.domain.planeDemand.PlaneDemandOrderCancelApply
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandReceiptRecord

@Composable
internal fun BoxScope.PlaneDemandOrderDetailContent(
    scrollModifier: Modifier,
    detailState: MutableState<PlaneDemandOrderDetail?>,
    topInsetDp: Dp,
    nav: NavController,
    showReceiptConfirm: MutableState<Boolean>,
    showReceiptExtend: MutableState<Boolean>,
    receiptRecordDetail: MutableState<PlaneDemandReceiptRecord?>,
    cancelRecordDetail: MutableState<PlaneDemandOrderCancelApply?>,
) {
    // Reading the state here makes this composable recompose when the detail changes, which
    // switches between the loading and content branches.
    val detail = detailState.value
    LazyColumn(
        modifier = scrollModifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        // 顶部透明栏占位
        item { Spacer(Modifier.height(topInsetDp + 53.dp)) }
        // A null detail shows only a spinner with 40dp vertical padding.
        if (detail == null) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        } else {
            item { Spacer(Modifier.height(12.dp)) }
            item { OrderTitleView(detail) }
            item {
                // Each callback is wrapped in remember, so TopCards gets the same lambda instance
                // across recompositions. The callbacks only set the caller's holders; for example,
                // the receipt-record callback stores the tapped record in receiptRecordDetail.
                TopCards(
                    detail,
                    nav,
                    remember { { showReceiptConfirm.value = true } },
                    remember { { showReceiptExtend.value = true } },
                    remember { { record: PlaneDemandReceiptRecord -> receiptRecordDetail.value = record } },
                    remember { { apply: PlaneDemandOrderCancelApply -> cancelRecordDetail.value = apply } },
                )
            }
            item { MainOrderCard(detail, nav) }
            // This trailing 12dp spacer adds to the 12dp item spacing and the bottom content
            // padding.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}
