/*
 * Shows the payment-success screen for one order: it loads the order detail through the repository
 * and renders route, passenger and amount cards plus two bottom buttons. A one-time entrance
 * sequence plays a success animation, then fades in the title and, after that, the cards and
 * buttons. The entry's SavedStateHandle records that the sequence has run, so coming back to the
 * same back-stack entry shows everything at once. All cards take a nullable detail and fall back
 * to placeholders, so the page renders before loading finishes or when loading fails.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassSuccessAnimation
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.moneyValue
import com.renrira.grass.feature.planeDemand.components.InfoLine
import kotlinx.coroutines.delay

@Composable
fun PlaneDemandPaySuccessPage(nav: NavController, repo: PlaneDemandRepository, orderNo: String, entryHandle: SavedStateHandle) {
    // Read once per handle: the animation plays unless the flag was already stored as true, so a
    // later recomposition or a return to this entry skips it.
    val shouldPlayEntranceAnimation = remember(entryHandle) {
        entryHandle.get<Boolean>(PAY_SUCCESS_ANIMATION_PLAYED_KEY) != true
    }
    val detail = remember { mutableStateOf<PlaneDemandOrderDetail?>(null) }
    // Both visibility states start true when the animation is skipped, so the alpha animations
    // begin at 1 and nothing fades in.
    val contentVisible = remember { mutableStateOf(!shouldPlayEntranceAnimation) }
    val titleVisible = remember { mutableStateOf(!shouldPlayEntranceAnimation) }
    val titleAlpha by animateFloatAsState(
        targetValue = if (titleVisible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 500),
        label = "pay-success-title"
    )
    val contentAlpha by animateFloatAsState(
        targetValue = if (contentVisible.value) 1f else 0f,
        animationSpec = tween(durationMillis = 500),
        label = "pay-success-content"
    )
    // Keyed on orderNo, so the fetch repeats only if the order changes; on Error the detail stays
    // null and every card shows its fallback text.
    LaunchedEffect(orderNo) {
        when (val result = repo.orderDetail(orderNo)) {
            is RepoResult.Success -> detail.value = result.data
            is RepoResult.Error -> Unit
        }
    }
    LaunchedEffect(shouldPlayEntranceAnimation) {
        if (!shouldPlayEntranceAnimation) return@LaunchedEffect
        // The flag is stored before the delays, so leaving the page mid-sequence still counts as
        // played and a return shows the final state.
        entryHandle.set(PAY_SUCCESS_ANIMATION_PLAYED_KEY, true)
        // Timeline: the title starts fading at 2.0 s and is opaque at 2.5 s; the content then
        // fades from 2.5 s to 3.0 s, given the 500 ms tweens.
        delay(2_000L)
        titleVisible.value = true
        delay(500L)
        contentVisible.value = true
    }
    GrassPage("", bottomBar = {
        BottomActionBar {
            // Buttons stay disabled while contentVisible is false, so they cannot be tapped while
            // they are still transparent.
            PaySuccessBottomButton("查看订单", Modifier.weight(1f).alpha(contentAlpha), contentVisible.value) { nav.navigate("planeDemand/order/$orderNo") }
            Spacer(Modifier.size(8.dp))
            // popBackStack returns false when no "main" entry is on the back stack; only then is
            // "main" navigated to, with launchSingleTop preventing a duplicate on top.
            PaySuccessBottomButton("返回首页", Modifier.weight(1f).alpha(contentAlpha), contentVisible.value) { if (!nav.popBackStack("main", false)) nav.navigate("main") { launchSingleTop = true } }
        }
    }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 24.dp, bottom = 120.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            GrassPageTopSpacer()
            GrassSuccessAnimation(modifier = Modifier.size(58.dp), color = GrassColors.infoColor, strokeWidth = 5.dp, playAnimation = shouldPlayEntranceAnimation)
            Text("支付成功", modifier = Modifier.padding(top = 1.dp).alpha(titleAlpha), color = GrassColors.infoColor, fontSize = 25.sp, fontWeight = FontWeight.Medium)
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp).alpha(contentAlpha), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                PaySuccessRoute(detail.value)
                PaySuccessPassenger(detail.value)
                PaySuccessAmount(detail.value, orderNo)
                AntiFraudCard()
            }
            GrassPageBottomSpacer()
        }
    }
}

@Composable
private fun PaySuccessBottomButton(text: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // The caller's modifier comes first, so its weight and alpha apply to the whole button,
    // including its border and background.
    Box(
        modifier = modifier
            .height(GrassButtonDefaults.minimumTouchHeight)
            .grassPressScaleClickable(enabled = enabled, pressedScale = 1.03f, onClick = onClick)
            .clip(GrassButtonDefaults.shape)
            .background(GrassColors.surfaceColor, GrassButtonDefaults.shape)
            .border(1.dp, GrassColors.themeColor.copy(alpha = 0.4f), GrassButtonDefaults.shape),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = GrassColors.secondaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Key under which this entry's SavedStateHandle remembers that the entrance sequence ran.
 */
private const val PAY_SUCCESS_ANIMATION_PLAYED_KEY = "plane_demand_pay_success_animation_played"

@Composable
private fun PaySuccessRoute(detail: PlaneDemandOrderDetail?) {
    GrassCard {
        Text("航程", fontWeight = FontWeight.SemiBold)
        // Two early exits: without a demand or without a quote, the card shows only the order
        // number, or "--" if that is also missing. Past this line, detail is smart-cast to
        // non-null.
        val demand = detail?.demand ?: return@GrassCard run { InfoLine("订单号", detail?.order?.orderNo ?: "--") }
        val quote = detail.quote ?: return@GrassCard run { InfoLine("订单号", detail.order?.orderNo ?: "--") }
        val first = quote.displaySegments.firstOrNull()
        val last = quote.displaySegments.lastOrNull()
        // The airport uses the first segment's text, or the demand's name when that text is blank;
        // with no segments it is empty. The time falls back to the quote's departTime.
        RoutePoint("出发", first?.depAirportText?.ifBlank { demand.depName }.orEmpty(), first?.depTime ?: quote.departTime)
        // Takes the larger of the reported count and segments minus one. Example: transferCount 0
        // with 3 segments gives 2; with no segments, -1 is clamped to 0, so the reported count
        // wins.
        val transferCount = quote.transferCount.coerceAtLeast((quote.displaySegments.size - 1).coerceAtLeast(0))
        if (transferCount > 0) {
            PaySuccessRouteInterruption("中转${transferCount}次")
        }
        // Each stopover node adds its own chip after the transfer chip, independent of the
        // transfer count.
        quote.stopoverNodes.forEach { node ->
            PaySuccessRouteInterruption(node.displayText)
        }
        // Mirrors the departure line using the last segment, so a single-segment quote uses the
        // same segment for both ends.
        RoutePoint("到达", last?.arrAirportText?.ifBlank { demand.arrName }.orEmpty(), last?.arrTime ?: quote.arriveTime)
        InfoLine("航班", quote.flightText(demand))
        InfoLine("舱位", demand.cabinText)
    }
}

@Composable
private fun PaySuccessRouteInterruption(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.size(11.dp))
        Text(
            text = text,
            modifier = Modifier
                .background(GrassColors.backgroundColor, RoundedCornerShape(GrassButtonDefaults.cornerRadius))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = GrassColors.mutedTextColor
        )
    }
}

@Composable
private fun RoutePoint(label: String, airport: String, time: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.padding(top = 4.dp).size(11.dp).background(GrassColors.themeColor, CircleShape))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = GrassColors.mutedTextColor)
            Text(airport, fontWeight = FontWeight.SemiBold, color = GrassColors.primaryTextColor)
            Text(time, style = MaterialTheme.typography.bodySmall, color = GrassColors.mutedTextColor)
        }
    }
}

@Composable
private fun PaySuccessPassenger(detail: PlaneDemandOrderDetail?) {
    GrassCard {
        Text("乘客", fontWeight = FontWeight.SemiBold)
        // Blank names are dropped before joining; a null detail, an empty list or all-blank names
        // yield "--".
        InfoLine("乘客", detail?.passengers.orEmpty().map { it.name }.filter { it.isNotBlank() }.joinToString("、").ifBlank { "--" })
    }
}

@Composable
private fun PaySuccessAmount(detail: PlaneDemandOrderDetail?, orderNo: String) {
    GrassCard {
        Text("金额", fontWeight = FontWeight.SemiBold)
        // While the detail is null, this shows the navigation argument orderNo, so the number is
        // visible before loading completes.
        InfoLine("订单号", detail?.order?.orderNo ?: orderNo)
        // The amount shows "--" until an order is loaded and is drawn in the price colour.
        InfoLine("订单金额", detail?.order?.let { moneyValue(it.totalAmount, it.currency, true) } ?: "--", valueColor = GrassColors.priceColor)
        // The merchant line appears only when a quote is present, so the card can have two or
        // three lines.
        detail?.quote?.let { quote ->
            InfoLine("商家", quote.merchantName)
        }
    }
}

@Composable
private fun AntiFraudCard() {
    GrassCard {
    }
}
