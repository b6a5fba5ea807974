/*
 * Looks up the after-sale session for an order, then either navigates to the help route built from
 * the result's toRouteArg or shows a warning toast. openMerchant is the non-suspending entry that
 * launches this lookup in a supplied scope.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.navigation.NavController
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按订单号打开售后：成功 → 跳 help 页（route arg 由返回结果生成）/ 失败 → 顶部 Toast。
 */
internal suspend fun openHelp(
    repo: PlaneDemandRepository,
    orderNo: String,
    nav: NavController,
) {
    when (val r = repo.helpOpen(orderNo = orderNo)) {
        is RepoResult.Success -> nav.navigate("planeDemand/help/${r.data.toRouteArg()}")
        is RepoResult.Error -> ToastTopUtil.pop(r.message, warn = true)
    }
}

/** 「联系商家」：在 scope 中按订单号打开售后会话。 */
internal fun openMerchant(orderNo: String, scope: CoroutineScope, repo: PlaneDemandRepository, nav: NavController) {
    // Returns at once; navigation or the toast happens later, inside scope, when openHelp
    // completes.
    scope.launch { openHelp(repo, orderNo, nav) }
}
