/*
 * Shows a payment bottom sheet for one order and decides what happens after a successful payment.
 * Each call to show first dismisses any sheet still held in activeSheet, then builds a
 * GrassBottomSheet whose content gets the payment manager, repository and order data. activeSheet
 * is cleared either by the sheet's own dismiss request or by the local dismiss closure. On success
 * the sheet closes, the caller's onSuccess runs, and then kind picks a navigation target, a
 * refresh signal, or nothing.
 */
package com.renrira.grass.feature.pay

import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassBottomSheet
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository

/**
 * 收银台底部弹窗启动器。
 */
class PayCenterLauncher(
    private val nav: NavController,
    private val payment: PaymentManager,
    private val repo: PlaneDemandRepository,
) {

    /** 当前弹窗实例；重复调用 [show] 时自动关闭上一个，防止弹窗叠加。 */
    private var activeSheet: GrassBottomSheet? = null

    /**
     * @param orderNo        普通订单号
     * @param businessNo     业务单号；有值时优先用于支付成功页跳转
     * @param kind           "generic" | "demand_list" | "demand_trip" | "rebook" | "demand"
     * @param onSuccess      收银成功后的额外回调（在内置跳转之前执行）
     */
    fun show(
        orderNo: String,
        amount: Double,
        kind: String = "generic",
        businessNo: String = "",
        onSuccess: () -> Unit = {},
    ) {
        // 防止弹窗叠加
        activeSheet?.dismiss()

        activeSheet = GrassBottomSheet(
            GrassColors.backgroundColor,
            GrassColors.scrimColor,
            onDismissRequest = { activeSheet = null },
        ) { handle ->
            val dismiss = {
                if (activeSheet === handle) activeSheet = null
                handle.dismiss()
            }
            // The dismiss closure passed here resets activeSheet only while it still points to
            // this handle, so closing an older sheet never clears a newer one opened by a later
            // show call.
            PayCenterSheetContent(
                payment = payment,
                repo = repo,
                orderNo = orderNo,
                amount = amount,
                kind = kind,
                businessNo = businessNo,
                onDismiss = dismiss,
                onPaySuccess = {
                    dismiss()
                    onSuccess()
                    when (kind) {
                        "demand_list",
                        "demand_trip",
                        "demand" -> {
                            // blank includes whitespace-only values: with businessNo "" and
                            // orderNo "A1" the route becomes planeDemand/paySuccess/A1.
                            val target = businessNo.ifBlank { orderNo }
                            nav.navigate("planeDemand/paySuccess/$target")
                        }
                        "rebook" -> {
                            // 改签支付成功：在当前返回栈条目的 savedStateHandle 写入刷新信号。
                            nav.currentBackStackEntry
                                ?.savedStateHandle
                                ?.set("rebook_payment_refresh", System.currentTimeMillis())
                        }
                        else -> { /* generic: 仅关闭弹窗已完成 */ }
                    }
                },
            )
        }.show()
    }
}
