/*
 * Provides a composable copy button for the order's contact phone, read from the page supplied at
 * construction.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassCopyButton
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

/**
 * 订单卡片中联系电话的复制按钮：复制 page.order.contactPhone。
 */
internal class ContactPhoneButton(
    private val page: PlaneDemandOrderDetail,
) {
    @Composable
    operator fun invoke() = GrassCopyButton(page.order.contactPhone)
}
