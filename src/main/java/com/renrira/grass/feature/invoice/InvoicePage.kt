/*
 * Shows the invoice screen with two tabs: one lists trips that can still be invoiced, the other
 * lists invoices already applied for. Each card navigates onward with its whole record encoded in
 * the route. Both lists are kept in plain remembered state and filled through setter lambdas by
 * suspend loaders, which call the repository and show a toast on an error result. Resuming the
 * page reloads both lists and resets the SavedStateHandle refresh flag if it is set.
 * Pull-to-refresh reloads only the selected tab's list. Only the tab index survives recreation.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavController

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.GrassSafeArea
import com.renrira.grass.core.design.GrassSegmentedTab
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.domain.common.TripTimeFormatter

import org.json.JSONObject

/**
 * Key of a Boolean in the page's SavedStateHandle; it reads as false when absent, and the page
 * writes false back after a resume reload.
 */
const val InvoiceRefreshAfterMutationKey = "invoice_refresh_after_mutation"

@Composable
fun InvoicePage(nav: NavController, repo: CommonRepository, savedStateHandle: SavedStateHandle) {
    // Saveable, so the selected tab survives recreation; 0 means the can-invoice list and any
    // other value means the applied list, matching refreshSelectedTab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, so both lists start empty after recreation and are refilled only by the
    // loaders below.
    var canList by remember { mutableStateOf<List<CanInvoiceInfo>>(emptyList()) }
    var applied by remember { mutableStateOf<List<InvoiceInfo>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Used inside the resume block only to decide whether the flag needs resetting; it does not
    // gate the reload itself.
    val shouldReload by savedStateHandle
        .getStateFlow(InvoiceRefreshAfterMutationKey, false)
        .collectAsState()
    // Leaves room for the tab control, which sits 50dp down, plus the device's bottom inset.
    val bottomBarHeight = 120.dp + GrassSafeArea.bottomDp

    // Both lists load in sequence here whatever the tab, so switching tabs shows data without
    // another request.
    GrassReloadOnResume {
        loadAll(repo, canList = { canList = it }, applied = { applied = it })
        if (shouldReload) {
            savedStateHandle[InvoiceRefreshAfterMutationKey] = false
        }
    }

    GrassPage(title = "报销凭证", onBack = { nav.popBackStack() }, bottomBar = {
        Box(Modifier.fillMaxWidth().height(bottomBarHeight), contentAlignment = Alignment.TopStart) {
            // Pushes the segmented tab 50dp below the top of the bar.
            Box(Modifier.fillMaxWidth().padding(top = 50.dp), contentAlignment = Alignment.TopCenter) {
                InvoiceTabView(tab) { tab = it }
            }
        }
    }) {
        // Unlike the resume path, a pull reloads only the list of the tab shown when the gesture
        // fires.
        GrassPullRefresh(
            onRefresh = {
                refreshSelectedTab(
                    tab = tab,
                    repo = repo,
                    canList = { canList = it },
                    applied = { applied = it },
                )
            }
        ) {
            // Only the visible tab's LazyColumn is composed; the other list stays in state
            // untouched.
            if (tab == 0) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 17.dp)) {
                    item(content = InvoicePageSingletons.topSpacerItem)
                    // id must be unique within canList, because Compose rejects
                    // duplicate keys in a lazy list.
                    itemsIndexed(canList, key = { _, item -> item.id }) { _, item ->
                        CanInvoiceCard(item) {
                            // The route carries the whole record, so the apply page has its
                            // source, order number and price.
                            nav.navigate("invoice/applyInfo/${item.toRouteArg()}")
                        }
                    }
                    item(content = InvoicePageSingletons.bottomSpacerItem)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 17.dp)) {
                    item(content = InvoicePageSingletons.topSpacerItem)
                    // InvoiceInfo has no id: orderNo plus createdAt must be unique within applied
                    // for the same reason.
                    items(applied, key = { "${it.orderNo}${it.createdAt}" }) { item ->
                        AppliedInvoiceCard(item) {
                            // Same pattern as the apply route: the whole applied record travels in
                            // the path.
                            nav.navigate("invoice/detail/${item.toRouteArg()}")
                        }
                    }
                    item(content = InvoicePageSingletons.bottomSpacerItem)
                }
            }
        }
    }
}

/**
 * A pending trip card: a header, the route, a departure date and passengers, then the price beside
 * an apply button that calls onApply.
 */
@Composable
internal fun CanInvoiceCard(item: CanInvoiceInfo, onApply: () -> Unit) {
    GrassCard(modifier = Modifier.padding(top = 17.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.plane_ticket_icon), null, modifier = Modifier.size(15.dp))
            Text("机票", modifier = Modifier.padding(start = 5.dp), color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        RouteRow(item.depCity, item.arrCity, modifier = Modifier.padding(start = 19.dp, top = 10.dp))
        // If the formatter returns blank, the raw depTime is shown instead; the 出发 suffix is
        // appended only when depTime itself is non-blank, so a blank depTime never gets the
        // suffix.
        Text(TripTimeFormatter.formatMonthDay(item.depTime).ifBlank { item.depTime } + if (item.depTime.isBlank()) "" else "出发", modifier = Modifier.padding(start = 19.dp, top = 10.dp), color = GrassColors.mutedTextColor, fontSize = 12.sp)
        // Blank passenger text is shown as --.
        Text(item.passengerText.ifBlank { "--" }, modifier = Modifier.padding(start = 19.dp, top = 10.dp), color = GrassColors.mutedTextColor, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().padding(start = 19.dp, top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.priceText, color = GrassColors.priceColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            InvoiceSmallButton("去开票", onClick = onApply)
        }
    }
}

@Composable
internal fun AppliedInvoiceCard(invoice: InvoiceInfo, onDetail: () -> Unit) {
    // Parsed from the goodInfo JSON each time the card composes; a payload that fails to parse
    // gives InvoiceRoute's defaults.
    val route = invoiceRoute(invoice)
    GrassCard(modifier = Modifier.padding(top = 17.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(width = 3.dp, height = 15.dp).background(GrassColors.themeColor, RoundedCornerShape(3.dp)))
            // Falls back to the first 10 characters of createdAt when formatting yields blank; a
            // value shaped yyyy-MM-dd HH:mm:ss is shown as yyyy-MM-dd.
            Text("申请日期 ${TripTimeFormatter.formatMonthDay(invoice.createdAt).ifBlank { invoice.createdAt.take(10) }}", modifier = Modifier.padding(start = 5.dp), color = GrassColors.primaryTextColor, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text("票据总额  ¥${invoice.feeText}", color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .background(GrassColors.invoiceSectionBackgroundColor, RoundedCornerShape(4.dp))
                .padding(horizontal = 15.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The corner radius is half of the 10dp size, so the dot renders as a circle.
            Box(Modifier.size(10.dp).background(GrassColors.infoColor, RoundedCornerShape(5.dp)))
            Text("电子邮件", modifier = Modifier.padding(start = 5.dp), color = GrassColors.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            Text(invoice.stateText, color = GrassColors.infoColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        // The trip row appears only when the parsed route has a departure or an arrival city.
        if (route.dep.isNotBlank() || route.arr.isNotBlank()) {
            Row(Modifier.fillMaxWidth().padding(top = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("机票", modifier = Modifier.background(GrassColors.themeColor.copy(alpha = 0.1f), RoundedCornerShape(3.dp)).padding(4.dp), color = GrassColors.themeColor, fontSize = 11.sp)
                RouteRow(route.dep, route.arr, modifier = Modifier.padding(start = 10.dp))
                Spacer(Modifier.weight(1f))
                // Unlike the pending card's date line, there is no raw fallback here: whatever the
                // formatter returns is shown.
                Text(TripTimeFormatter.formatMonthDay(route.depTime), color = GrassColors.mutedTextColor, fontSize = 13.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))
            InvoiceSmallButton("查看详情", onClick = onDetail)
        }
    }
}

/**
 * Each field tries the camelCase key first, then the snake_case key through optString's fallback,
 * and ends as an empty string when both are missing; for example {"dep_city":"A"} gives dep A and
 * empty arr and depTime. Malformed JSON throws inside runCatching and yields InvoiceRoute().
 */
private fun invoiceRoute(invoice: InvoiceInfo): InvoiceRoute = runCatching {
    val goodInfo = JSONObject(invoice.goodInfo)
    InvoiceRoute(
        dep = goodInfo.optString("depCity", goodInfo.optString("dep_city")),
        arr = goodInfo.optString("arrCity", goodInfo.optString("arr_city")),
        depTime = goodInfo.optString("depTime", goodInfo.optString("dep_time")),
    )
}.getOrDefault(InvoiceRoute())

@Composable
private fun RouteRow(dep: String, arr: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(dep, color = GrassColors.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Arrow between the two cities, tinted with the muted icon color.
        androidx.compose.foundation.Image(painterResource(R.drawable.plane_demand_minigo), null, modifier = Modifier.padding(horizontal = 5.dp).size(width = 14.dp, height = 6.dp), colorFilter = ColorFilter.tint(GrassColors.mutedIconColor))
        Text(arr, color = GrassColors.primaryTextColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun InvoiceTabView(selected: Int, onTab: (Int) -> Unit) {
    // Label order fixes the indices: 0 is 待申请 and 1 is 已申请, which the page's tab == 0 checks rely
    // on.
    GrassSegmentedTab(selected, listOf("待申请", "已申请"), onSelected = onTab)
}

@Composable
private fun InvoiceSmallButton(text: String, onClick: () -> Unit) {
    // The outer 48dp box is the press target and scales to 1.06 while pressed. The inner 32dp box
    // is the visible pill, so the touch area is taller than the drawn button.
    Box(
        Modifier
            .padding(top = 4.dp)
            .height(48.dp)
            .grassPressScaleClickable(onClick, pressedScale = 1.06f)
            .clip(GrassButtonDefaults.shape),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .height(32.dp)
                .clip(GrassButtonDefaults.shape)
                .background(GrassColors.surfaceColor)
                .border(0.5.dp, GrassColors.mutedBorderColor.copy(alpha = 0.3f), GrassButtonDefaults.shape)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = GrassColors.primaryTextColor, fontSize = 13.sp)
        }
    }
}

/**
 * Success replaces the whole list through the setter; an Error only shows a toast and leaves the
 * previous list on screen.
 */
private suspend fun loadCanInvoice(repo: CommonRepository, canList: (List<CanInvoiceInfo>) -> Unit) {
    when (val result = repo.canInvoices(1, 1)) {
        is CommonResult.Success -> canList(result.data)
        is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
    }
}

/**
 * Same contract as loadCanInvoice, applied to the applied-invoice list.
 */
private suspend fun loadApplied(repo: CommonRepository, applied: (List<InvoiceInfo>) -> Unit) {
    when (val result = repo.invoices(1)) {
        is CommonResult.Success -> applied(result.data)
        is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
    }
}

private suspend fun loadAll(
    repo: CommonRepository,
    canList: (List<CanInvoiceInfo>) -> Unit,
    applied: (List<InvoiceInfo>) -> Unit,
) {
    // Sequential: the applied request starts only after the first returns, and an Error result
    // from the first does not skip it.
    loadCanInvoice(repo, canList)
    loadApplied(repo, applied)
}

internal suspend fun refreshSelectedTab(
    tab: Int,
    repo: CommonRepository,
    canList: (List<CanInvoiceInfo>) -> Unit,
    applied: (List<InvoiceInfo>) -> Unit,
) {
    // Any tab other than 0 refreshes the applied list, mirroring the page's tab check.
    if (tab == 0) {
        loadCanInvoice(repo, canList)
    } else {
        loadApplied(repo, applied)
    }
}
