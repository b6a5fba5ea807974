/*
 * Renders the order-detail bottom action bar. It picks one set of buttons from the loaded detail's
 * order status and its passengers' ticket states. The returned lambda reads detail.value each time
 * it composes, so the bar follows changes to that state. The buttons only set the dialog flags
 * passed in, open the pay center, navigate by orderNo or query the repository in scope; nothing is
 * rendered while the detail is null.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.feature.pay.PayCenterLauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun rememberBottomActionsProvider(
    detail: MutableState<PlaneDemandOrderDetail?>,
    orderNo: String,
    showCancelConfirm: MutableState<Boolean>,
    payCenter: PayCenterLauncher,
    scope: CoroutineScope,
    repo: PlaneDemandRepository,
    nav: NavController,
    showPaidCancelConfirm: MutableState<Boolean>,
    showContactForRebook: MutableState<Boolean>,
): @Composable () -> Unit = {
    val d = detail.value
    if (d != null) {
        // The branches below are tested in when order. Status 10 or 20 wins even if a passenger is
        // ticketed, and status 30 with any ticketed passenger falls through to hasTicketed. A
        // status outside 10–40 with no ticketed passenger renders no bar.
        val isUnpaid = d.order.status == 10 || d.order.status == 20
        // 任一乘机人 ticketStatus=10 即视为已出票
        val hasTicketed = d.passengers.any { it.ticketStatus == 10 }
        val isPaidNotTicketed = d.order.status == 30 && !hasTicketed
        // Status 40 shows only the contact button, even when passengers are ticketed.
        val isFinished = d.order.status == 40
        // Only the first cancel apply is examined; with no applies, cancelPending is false.
        val cancelApply = d.cancelApplies.firstOrNull()
        val cancelPending = cancelApply != null && cancelApply.applyStatus == 10

        when {
            isUnpaid -> BottomActionBar {
                AfterSaleButton(
                    if (d.order.orderType == 2) "我要取消" else "取消订单",
                    Modifier.weight(1f),
                ) { showCancelConfirm.value = true }
                Spacer(Modifier.width(8.dp))
                AfterSaleButton("立即支付", Modifier.weight(1f), true) {
                    // Pays with the loaded order's number and amount, not the orderNo argument.
                    payCenter.show(d.order.orderNo, d.order.totalAmount, "demand", d.order.orderNo)
                }
            }

            isFinished -> BottomActionBar {
                AfterSaleButton("联系商家", Modifier.weight(1f)) {
                    openMerchant(orderNo, scope, repo, nav)
                }
            }

            isPaidNotTicketed -> BottomActionBar {
                // 联系商家 + 取消按钮（申请中禁用）
                AfterSaleButton("联系商家", Modifier.weight(1f)) {
                    openMerchant(orderNo, scope, repo, nav)
                }
                Spacer(Modifier.width(8.dp))
                val cancelText = when {
                    cancelPending -> "取消申请中"
                    d.order.orderType == 2 -> "我要取消"
                    else -> "取消订单"
                }
                // While the first apply has applyStatus 10, the label switches to the pending text
                // and !cancelPending is passed as the third argument. A blank orderNo toasts
                // instead of raising the paid-cancel confirmation.
                AfterSaleButton(cancelText, Modifier.weight(1f), !cancelPending) {
                    if (orderNo.isBlank()) ToastTopUtil.pop("订单号缺失", false, true, false)
                    else showPaidCancelConfirm.value = true
                }
            }

            hasTicketed -> BottomActionBar {
                AfterSaleButton("联系商家", Modifier.weight(1f)) {
                    openMerchant(orderNo, scope, repo, nav)
                }
                Spacer(Modifier.width(8.dp))
                AfterSaleButton("我要退票", Modifier.weight(1f)) {
                    if (orderNo.isBlank()) ToastTopUtil.pop("订单详情缺失", false, true, false)
                    else nav.navigate("planeDemand/refundApply/$orderNo")
                }
                Spacer(Modifier.width(8.dp))
                AfterSaleButton("更改行程", Modifier.weight(1f)) {
                    if (orderNo.isBlank()) ToastTopUtil.pop("订单号缺失", false, true, false)
                    else scope.launch {
                        // The rebook lookup runs after the tap, in scope. Navigation happens only
                        // if some entry has plans; an empty list or all-empty plans opens the
                        // contact dialog. For example, two entries with no plans set
                        // showContactForRebook to true, and an error only toasts its message.
                        when (val r = repo.rebookOrderList(orderNo)) {
                            is RepoResult.Success -> {
                                val valid = r.data.any { it.plans.isNotEmpty() }
                                if (valid) nav.navigate("planeDemand/rebookApply/$orderNo")
                                else showContactForRebook.value = true
                            }

                            is RepoResult.Error -> ToastTopUtil.pop(r.message, false, false, true)
                        }
                    }
                }
            }
        }
    }
}
