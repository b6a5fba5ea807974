/*
 * Turns the pay-center destination's string route arguments into typed page parameters and passes
 * them to the pay-center page, along with the payment manager and repository held by the route.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.pay.PayCenterPage

/**
 * 支付中心 Compose 路由。
 */
internal class PayCenterRoute(
    private val nav: NavHostController,
    private val manager: PaymentManager,
    private val repo: PlaneDemandRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The bundle may be null, so each read uses ?. with a fallback; for example, an amount of
        // "12.50" becomes 12.5, while "abc" or no value yields 0.0.
        val args = entry.arguments
        // 字符串参数缺失时回落为空串。
        PayCenterPage(
            nav = nav,
            manager = manager,
            repo = repo,
            orderNo = args?.getString("orderNo").orEmpty(),
            // 支付金额缺失或解析失败兜底 0.0。
            amount = args?.getString("amount")?.toDoubleOrNull() ?: 0.0,
            kind = args?.getString("kind").orEmpty(),
            businessNo = args?.getString("businessNo").orEmpty(),
        )
    }
}
