/*
 * Wraps the contact-merchant action as a button that a Row can invoke, taking an equal weighted
 * share of the bottom bar. A click delegates to openMerchant, which launches the help lookup in
 * the given scope and navigates only if it succeeds.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 底部操作栏「联系商家」按钮，点击走 openMerchant。
 */
internal class ContactMerchantButton(
    private val orderNo: String,
    private val scope: CoroutineScope,
    private val repo: PlaneDemandRepository,
    private val nav: NavController,
) {
    @Composable
    operator fun RowScope.invoke() {
        AfterSaleButton("联系商家", modifier = Modifier.weight(1f)) {
            openMerchant(orderNo, scope, repo, nav)
        }
    }
}
