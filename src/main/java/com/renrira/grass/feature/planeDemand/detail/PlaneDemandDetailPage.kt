/*
 * Builds the demand detail screen from remembered MutableState holders, which it hands alike to
 * the loading helpers, the bottom bar and the body. On entry, and whenever demandNo changes,
 * reloadDemand fetches the demand with its quotes and fills those holders. loadDemand does the
 * same from a coroutine scope, for callers outside a suspend context. One flag opens a cancel
 * confirmation whose wording depends on the demand's status and order number. The other opens a
 * bottom sheet listing the demand's fields, and the small composables below supply the hero card
 * and the loading, empty and error states.
 */
package com.renrira.grass.feature.planeDemand.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.planeDemand.components.EmptyState
import com.renrira.grass.feature.planeDemand.components.InfoLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 需求详情：需求概要、商家报价列表；底部撤销/重开与需求详情。
 */
@Composable
fun PlaneDemandDetailPage(nav: NavController, repo: PlaneDemandRepository, demandNo: String) {
    // Holds only demandNo until the first successful load, so status and order number read before
    // then come from the type's defaults.
    val demand = remember { mutableStateOf(PlaneDemandInfo(demandNo = demandNo)) }
    val quotes = remember { mutableStateOf(emptyList<PlaneDemandQuote>()) }
    val loaded = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val showCancelConfirm = remember { mutableStateOf(false) }
    val showDemandInfo = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on demandNo, so a new number reloads while ordinary recompositions do not restart the
    // request.
    LaunchedEffect(demandNo) {
        reloadDemand(repo, demandNo, demand, quotes, loaded, loadFailed)
    }

    // The canceled and placed-order flags are recomputed from demand.value on each recomposition,
    // so the bottom bar follows every reload.
    GrassPage(
        title = "需求详情",
        onBack = { nav.popBackStack() },
        bottomBar = {
            PlaneDemandLoadedContent(
                loaded = loaded,
                demandIsCanceled = demand.value.statusValue == 50,
                demandHasPlacedOrder = demand.value.orderNo.isNotBlank(),
                scope = scope,
                demand = demand,
                repo = repo,
                loadFailed = loadFailed,
                demandNo = demandNo,
                quotes = quotes,
                showCancelConfirm = showCancelConfirm,
                showDemandInfo = showDemandInfo,
            )
        },
    ) {
        PlaneDemandGrassPageContent(repo, demandNo, demand, quotes, loaded, loadFailed, showDemandInfo, nav, scope)
    }

    if (showCancelConfirm.value) {
        // The warning about the linked unpaid order is chosen only when statusValue is 30 and an
        // order number exists; on confirm, the demand number comes from the loaded state, not the
        // page argument.
        GrassAskCenterPop(
            text = if (demand.value.statusValue == 30 && demand.value.orderNo.isNotBlank()) {
                "撤销需求后，关联的待支付订单也会一起取消，且无法继续支付。确认撤销吗？"
            } else {
                "确认撤销需求吗？"
            },
            onDismiss = { showCancelConfirm.value = false },
            onConfirm = {
                scope.launch { cancelDemand(repo, demand, showCancelConfirm, scope, loaded, loadFailed, demand.value.demandNo, quotes) }
            },
        )
    }
    if (showDemandInfo.value) {
        GrassModalBottomSheet(
            onDismissRequest = { showDemandInfo.value = false },
            containerColor = GrassColors.bottomSheetColor,
        ) {
            GrassBottomSheetHeader(title = "需求详情", onClose = { showDemandInfo.value = false })
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
                // Read when the sheet composes, so it reflects the latest demand.value after a
                // reload.
                val info = demand.value
                InfoLine("需求单号", info.demandNo)
                InfoLine("航线", info.routeText)
                InfoLine("出发日期", info.dateText)
                InfoLine("乘机人", info.passengerText)
                InfoLine("舱位", info.cabinText)
                // A demand with a specified flight shows the airline, flight number and that
                // flight's times; otherwise only the departure time range is shown.
                if (info.specifiedFlightEnabled) {
                    InfoLine("指定航班", "${info.airline} ${info.flightNo}")
                    InfoLine("起降时间", "${info.depTime} - ${info.arrTime}")
                } else {
                    InfoLine("出发时间", info.timeRange)
                }
                // Transfer and stop rows are omitted when their text is blank.
                if (info.transferLimitText.isNotBlank()) InfoLine("中转", info.transferLimitText)
                if (info.stopLimitText.isNotBlank()) InfoLine("经停", info.stopLimitText)
                InfoLine("状态", info.statusText)
                InfoLine("发布时间", info.createdAt)
            }
        }
    }
}

/**
 * Loads the demand and its quotes into the page state. A failure only sets loadFailed; a page
 * already loaded keeps showing its data.
 */
internal suspend fun reloadDemand(
    repo: PlaneDemandRepository,
    demandNo: String,
    demand: MutableState<PlaneDemandInfo>,
    quotes: MutableState<List<PlaneDemandQuote>>,
    loaded: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
) {
    // Cleared before the request so a retry drops the error state while it runs; loaded is never
    // set back to false here.
    loadFailed.value = false
    when (val result = repo.detail(demandNo)) {
        is RepoResult.Success -> {
            // The repository returns the demand and its quotes as a pair, written to separate
            // holders.
            demand.value = result.data.first
            quotes.value = result.data.second
            loaded.value = true
        }
        is RepoResult.Error -> loadFailed.value = true
    }
}

internal fun loadDemand(
    scope: CoroutineScope,
    loaded: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    repo: PlaneDemandRepository,
    demandNo: String,
    demand: MutableState<PlaneDemandInfo>,
    quotes: MutableState<List<PlaneDemandQuote>>,
) {
    // Forwards to reloadDemand inside the caller's scope, so it returns at once and the holders
    // change when the request completes.
    scope.launch { reloadDemand(repo, demandNo, demand, quotes, loaded, loadFailed) }
}

@Composable
internal fun PlaneDemandDetailHero(demand: PlaneDemandInfo, onClick: () -> Unit) {
    GrassCard(modifier = Modifier.grassPressScaleClickable(onClick, 1.02f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${demand.depName} → ${demand.arrName}",
                modifier = Modifier.weight(1f),
                color = GrassColors.primaryTextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = demand.statusText, color = GrassColors.themeColor, fontSize = 14.sp)
        }
        // Unlike the itinerary lines, these parts are joined without dropping blanks, so an empty
        // part still leaves its separator.
        Text(
            text = listOf(demand.dateText, demand.passengerText, demand.cabinText).joinToString(" · "),
            modifier = Modifier.padding(top = 6.dp),
            color = GrassColors.secondaryTextColor,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun PlaneDemandDetailLoadError(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "加载失败", color = GrassColors.secondaryTextColor, fontSize = 15.sp)
        // An outlined 120 by 40 dp button that runs the caller's onRetry.
        GrassBottomButton(text = "重试", modifier = Modifier.padding(top = 16.dp).size(120.dp, 40.dp), filled = false, onClick = onRetry)
    }
}

@Composable
internal fun PlaneDemandDetailEmpty() {
    // Reuses EmptyState with the send icon for a demand that has no quotes yet.
    EmptyState(Icons.Rounded.Send, "暂无报价", "商家报价后会显示在这里")
}

@Composable
internal fun PlaneDemandDetailLoading() {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = GrassColors.themeColor)
    }
}
