/*
 * Builds the cashier sheet. It fetches the order info, runs a close countdown from it, and polls
 * the backend payment result once per second. The confirm button calls PaymentManager.pay with the
 * selected platform, and its result only drives the paying flag and a failure toast. Success
 * reaches the caller only through the polling effect. Three LaunchedEffects run side by side,
 * keyed separately: order info on orderNo, the countdown on the fetched info, and polling on
 * orderNo, kind and businessNo.
 */
package com.renrira.grass.feature.pay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.payment.PayOrderInfo
import com.renrira.grass.core.payment.PayPlatform
import com.renrira.grass.core.payment.PayRequest
import com.renrira.grass.core.payment.PayResult
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 收银台内容：选择支付平台，展示金额与关单倒计时，「确认支付」拉起 PaymentManager.pay。
 * An SDK success alone does not count: only the backend's payment-result stream calls
 * onPaySuccess, once.
 */
@Composable
fun PayCenterSheetContent(
    payment: PaymentManager,
    repo: PlaneDemandRepository,
    orderNo: String,
    amount: Double,
    kind: String,
    businessNo: String,
    onDismiss: () -> Unit,
    onPaySuccess: () -> Unit,
) {
    // first() below throws if no platform is visibleInPayCenter.
    val platforms = remember { PayPlatform.entries.filter { it.visibleInPayCenter } }
    val selected = remember { mutableStateOf(platforms.first()) }
    // Null until orderInfo returns, and no countdown is shown while it stays null.
    val orderInfo = remember { mutableStateOf<PayOrderInfo?>(null) }
    // An empty string hides the countdown line.
    val remaining = remember { mutableStateOf("") }
    val paying = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The polling loop outlives recompositions; this lets it call the latest onPaySuccess without
    // restarting when the lambda changes.
    val paySuccess by rememberUpdatedState(onPaySuccess)

    LaunchedEffect(orderNo) {
        orderInfo.value = payment.orderInfo(orderNo)
    }
    // 关单倒计时，每秒刷新；没有 close_at 时不显示。
    LaunchedEffect(orderInfo.value) {
        // Needs info with closeAt above 0; a new orderInfo value cancels the old loop and starts
        // again.
        val info = orderInfo.value?.takeIf { it.closeAt > 0 } ?: return@LaunchedEffect
        // Ends only when the effect is cancelled, and delay is where that cancellation takes
        // effect.
        while (true) {
            remaining.value = info.remainingText()
            delay(1000)
        }
    }
    // 支付结果流：服务端在状态变化时写出订单状态（30 已支付、35 部分出票、100 已出票），改签写出
    // 改签状态（3 已支付、4 已改签）。Any other status, an error or the read timeout waits again.
    LaunchedEffect(orderNo, kind, businessNo) {
        while (true) {
            // Failed requests cast to null, and null is in neither the range nor the set, so they
            // count as unpaid. For example, rebook status 4 counts as paid, and an order status of
            // "20" waits.
            val paid = if (kind == "rebook") {
                (repo.rebookPayResult(businessNo) as? RepoResult.Success)?.data in 3..4
            } else {
                (repo.payResult(orderNo) as? RepoResult.Success)?.data in setOf("30", "35", "100")
            }
            if (paid) {
                // Returning right after makes onPaySuccess run at most once per set of keys.
                paySuccess()
                return@LaunchedEffect
            }
            delay(1000)
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        GrassBottomSheetHeader(title = "支付中心", onClose = onDismiss)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Two decimals with Locale.US, so 12.5 shows as ¥12.50 with a dot separator whatever
            // the device locale.
            Text(
                text = "¥" + "%.2f".format(Locale.US, amount),
                color = GrassColors.priceColor,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (remaining.value.isNotEmpty()) {
                Text(
                    text = "支付剩余时间 ${remaining.value}",
                    color = GrassColors.mutedTextColor,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            platforms.forEach { platform ->
                PayPlatformRow(
                    platform = platform,
                    checked = selected.value == platform,
                    onClick = { selected.value = platform },
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            // paying becomes true before the coroutine starts, which disables the button against a
            // second tap.
            GrassBottomButton(
                text = if (paying.value) "支付中" else "确认支付",
                modifier = Modifier.fillMaxWidth(),
                enabled = !paying.value,
                onClick = {
                    paying.value = true
                    scope.launch {
                        // Uses the platform selected at tap time.
                        val result = payment.pay(PayRequest(orderNo, amount, selected.value))
                        // Reset for every result, so the button comes back after success too.
                        paying.value = false
                        // Only a failure shows a toast; any other result shows nothing here.
                        if (result is PayResult.Failure) ToastTopUtil.pop(result.message, isError = true)
                    }
                },
            )
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}

@Composable
private fun PayPlatformRow(
    platform: PayPlatform,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target, not just the mark.
    Surface(
        onClick = onClick,
        shape = GrassButtonDefaults.shape,
        color = GrassColors.surfaceColor,
        border = BorderStroke(0.5.dp, GrassColors.subtleBorderColor),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) {
        Row(
            modifier = Modifier
                .height(56.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = platform.title, color = GrassColors.primaryTextColor, fontSize = 16.sp)
            // A checked row gets a theme-filled circle with no border, and an unchecked one a
            // transparent circle with a border.
            Surface(
                shape = CircleShape,
                color = if (checked) GrassColors.themeColor else GrassColors.transparentColor,
                border = if (checked) null else BorderStroke(1.dp, GrassColors.subtleBorderColor),
            ) {
                if (checked) PayCenterCheckedMark.Content() else PayCenterUncheckedMark.Content()
            }
        }
    }
}
