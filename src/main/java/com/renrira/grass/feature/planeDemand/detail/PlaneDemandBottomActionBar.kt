/*
 * Renders two equal-width buttons for a quote: a secondary one that opens a help session with the
 * quote's merchant, and a primary one that opens the existing order, shows a warning toast or
 * starts ordering. The secondary button calls the repository inside the caller's coroutineScope
 * and navigates to the help route with the returned data. The primary button runs synchronously
 * and picks one branch from currentOrderQuote, demandHasOrder, expiry and canOrder.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on RowScope because Modifier.weight is only available inside a Row; each button takes
 * weight 1f, so they split the width left after the 12dp spacer.
 */
@Composable
internal fun RowScope.PlaneDemandBottomActionBar(
    nav: NavController,
    demand: PlaneDemandInfo,
    quote: PlaneDemandQuote,
    orderNo: String,
    demandHasOrder: Boolean,
    currentOrderQuote: Boolean,
    repo: PlaneDemandRepository,
    coroutineScope: CoroutineScope
) {
    PlaneDemandBottomTextButton(
        text = "联系商家",
        primary = false,
        modifier = Modifier.weight(1f),
        onClick = {
            coroutineScope.launch {
                // A merchantId of zero or less is treated as missing, so the repository is never
                // called.
                if (quote.merchantId <= 0L) {
                    ToastTopUtil.pop("商家信息缺失", isWarning = true)
                    return@launch
                }
                // On success, result.data is encoded with toRouteArg into the help route; on
                // error, the repository's message is shown as an error toast.
                when (val result = repo.helpOpen(quote.merchantId, demand.demandNo, quote.quoteNo)) {
                    is RepoResult.Success -> nav.navigate("planeDemand/help/${result.data.toRouteArg()}")
                    is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                }
            }
        }
    )
    Spacer(Modifier.width(12.dp))
    PlaneDemandBottomTextButton(
        text = if (currentOrderQuote) "前往订单" else "立即订票",
        primary = true,
        modifier = Modifier.weight(1f),
        enabled = demandHasOrder || quote.canOrder && !quote.isExpired(),
        onClick = {
            if (currentOrderQuote) {
                if (orderNo.isBlank()) {
                    ToastTopUtil.pop("订单号缺失", isWarning = true)
                } else {
                    nav.navigate("planeDemand/order/$orderNo")
                }
            } else if (demandHasOrder) {
                ToastTopUtil.pop("您已下单", isWarning = true)
            } else if (quote.isExpired()) {
                ToastTopUtil.pop("价格已过期", isWarning = true)
            } else if (!quote.canOrder) {
                ToastTopUtil.pop(quote.statusText, isWarning = true)
            } else {
                // Both demand and quote are encoded with toRouteArg as separate path segments.
                nav.navigate("planeDemand/orderPre/${demand.toRouteArg()}/${quote.toRouteArg()}")
            }
        }
    )
}
