/*
 * Shows the cashier content as a full page and turns its success callback into navigation chosen
 * by kind.
 */
package com.renrira.grass.feature.pay

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository

/**
 * 支付中心整页（pay/{orderNo}/{amount} 路由），内容与收银台弹窗相同；关闭即返回。
 * On success it goes where PayCenterLauncher goes, leaving this page off the back stack.
 */
@Composable
fun PayCenterPage(
    nav: NavController,
    manager: PaymentManager,
    repo: PlaneDemandRepository,
    orderNo: String,
    amount: Double,
    kind: String,
    businessNo: String,
) {
    GrassPage("") {
        GrassPageTopSpacer()
        // An empty businessNo makes the success route use orderNo instead.
        PayCenterSheetContent(
            payment = manager,
            repo = repo,
            orderNo = orderNo,
            amount = amount,
            kind = kind,
            businessNo = businessNo,
            onDismiss = { nav.popBackStack() },
            onPaySuccess = {
                when (kind) {
                    "demand_list", "demand_trip", "demand" -> nav.navigate("planeDemand/paySuccess/${businessNo.ifBlank { orderNo }}") {
                        // Pops up to and including the current route, so Back from the success
                        // page skips the pay page; if the route is null, nothing is popped.
                        nav.currentDestination?.route?.let { popUpTo(it) { inclusive = true } }
                    }
                    "rebook" -> {
                        // Writes a fresh timestamp into the previous entry's saved state, so the
                        // value changes on every payment and that screen can refresh when it sees
                        // the change.
                        nav.previousBackStackEntry?.savedStateHandle?.set("rebook_payment_refresh", System.currentTimeMillis())
                        nav.popBackStack()
                    }
                    else -> nav.popBackStack()
                }
            },
        )
    }
}
