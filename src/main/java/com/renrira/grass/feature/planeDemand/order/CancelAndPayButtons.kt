/*
 * Renders the unpaid-order bottom bar inside a caller's Row, giving each button an equal weighted
 * share of the width. Both buttons reject a blank order number with a warning toast. Otherwise,
 * cancel only sets the shared showCancelConfirm flag, leaving the dialog to whoever observes it,
 * and pay hands the order number and page.order.totalAmount to the pay-center launcher.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.feature.pay.PayCenterLauncher

/**
 * 未支付订单底部操作栏：
 * 「取消订单」→ 打开取消二次确认 /
 * 「立即支付」→ PayCenterLauncher.show(orderNo, totalAmount, "demand", orderNo)。
 */
internal class CancelAndPayButtons(
    private val orderNo: String,
    private val showCancelConfirm: MutableState<Boolean>,
    private val payCenter: PayCenterLauncher,
    private val page: PlaneDemandOrderDetail,
) {
    /**
     * Declared as a RowScope extension operator, so a caller inside a Row can invoke the instance
     * directly and use Modifier.weight.
     */
    @Composable
    operator fun RowScope.invoke() {
        GrassBottomButton("取消订单", filled = false, modifier = Modifier.weight(1f)) {
            if (orderNo.isBlank()) {
                ToastTopUtil.pop("订单号缺失", warn = true)
            } else {
                showCancelConfirm.value = true
            }
        }
        Spacer(Modifier.width(14.dp))
        GrassBottomButton("立即支付", filled = true, modifier = Modifier.weight(1f)) {
            if (orderNo.isBlank()) {
                ToastTopUtil.pop("订单号缺失", warn = true)
            } else {
                // The order number is passed as both the first and the last argument.
                payCenter.show(orderNo, page.order.totalAmount, "demand", orderNo)
            }
        }
    }
}
