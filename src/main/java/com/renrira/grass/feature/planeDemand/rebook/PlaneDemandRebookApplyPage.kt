/*
 * Loads the order detail for orderNo, lets the user pick eligible passengers, a departure date and
 * an optional earliest and latest departure time, then submits a rebook application and opens the
 * rebook page it returns. Which passengers are eligible comes from the refund helpers: a passenger
 * with a non-null refundDisabledText cannot be chosen or submitted. A single picker string decides
 * which bottom sheet is open, and confirming a sheet writes its value and closes it. The submit
 * runs in a remembered coroutine scope, and applyJob stops a second submit while one is still
 * running.
 */
package com.renrira.grass.feature.planeDemand.rebook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassDatePickerSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassTimePickerSheet
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RebookApplyPassenger
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.feature.planeDemand.components.DemandSectionCard
import com.renrira.grass.feature.planeDemand.components.PlaneDemandAfterSalesStatusNotice
import com.renrira.grass.feature.planeDemand.components.PlaneDemandAfterSalesStatusUi
import com.renrira.grass.feature.planeDemand.refund.RefundPassengerRow
import com.renrira.grass.feature.planeDemand.refund.refundDisabledText
import com.renrira.grass.feature.planeDemand.refund.refundPassengerKey
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Rebook application: the ticketed passengers to rebook and the wanted date and departure window;
 * the merchant then offers plans on the rebook detail page.
 */
@Composable
fun PlaneDemandRebookApplyPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    orderNo: String,
) {
    var detail by remember { mutableStateOf<PlaneDemandOrderDetail?>(null) }
    // Holds refundPassengerKey values. A key is never removed when its passenger becomes disabled,
    // so eligibility is checked again both when rows are drawn and when the application is
    // submitted.
    var selectedPassengerKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var departDate by remember { mutableStateOf<LocalDate?>(null) }
    // A null time means no limit. It is sent as an empty string, and the row shows "不限".
    var timeStart by remember { mutableStateOf<LocalTime?>(null) }
    var timeEnd by remember { mutableStateOf<LocalTime?>(null) }
    // Which picker is open: "date", "start" or "end".
    var picker by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Kept in state so a later tap can check whether the previous application coroutine is still
    // active.
    var applyJob by remember { mutableStateOf<Job?>(null) }
    // Stays empty until the detail loads, so the passenger card shows no rows until then.
    val passengers = detail?.passengers.orEmpty()

    // Keyed on orderNo, so a new order number loads again. On error detail stays null and the
    // submit button returns early.
    LaunchedEffect(orderNo) {
        when (val result = repo.orderDetail(orderNo)) {
            is RepoResult.Success -> detail = result.data
            is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
        }
    }

    GrassPage(
        title = "申请改签",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                GrassBottomButton(
                    text = "提交改签申请",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val current = detail ?: return@GrassBottomButton
                        // A passenger the refund rules block (unticketed, refunded, refunding,
                        // rebooked or rebooking) cannot be rebooked either.
                        val selected = passengers.filter {
                            // Drops disabled passengers even if their keys are still in
                            // selectedPassengerKeys.
                            refundPassengerKey(it) in selectedPassengerKeys && refundDisabledText(it, current) == null
                        }
                        val date = departDate
                        when {
                            // A tap while an application is running is ignored.
                            applyJob?.isActive == true -> Unit
                            // Checks run in this order: a running job first, then an empty
                            // selection, then a missing date, so only one warning appears per tap.
                            selected.isEmpty() -> ToastTopUtil.pop("请选择改签乘机人", isWarning = true)
                            date == null -> ToastTopUtil.pop("请选择改签日期", isWarning = true)
                            else -> applyJob = scope.launch {
                                // A blank order number in the detail falls back to the navigation
                                // argument. LocalDate.toString gives ISO yyyy-MM-dd.
                                // LocalTime.toString gives "HH:mm" and leaves out zero seconds, so
                                // 08:00 is sent as "08:00".
                                val result = repo.rebookApply(
                                    orderNo = current.order.orderNo.ifBlank { orderNo },
                                    passengers = selected.map { RebookApplyPassenger(it.id, it.passengerType) },
                                    targetCondition = JSONObject()
                                        .put("depart_date", date.toString())
                                        .put("time_start", timeStart?.toString().orEmpty())
                                        .put("time_end", timeEnd?.toString().orEmpty()),
                                )
                                when (result) {
                                    is RepoResult.Success -> {
                                        ToastTopUtil.pop("已提交至商家", isSuccess = true)
                                        // The data returned on success becomes the last route
                                        // segment of the rebook detail page. This page stays on
                                        // the back stack.
                                        nav.navigate("planeDemand/rebook/${result.data}")
                                    }
                                    is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                                }
                            }
                        }
                    },
                )
            }
        },
    ) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { GrassPageTopSpacer() }
            item {
                DemandSectionCard(title = "选择改签乘机人") {
                    passengers.forEach { p ->
                        val key = refundPassengerKey(p)
                        // Computed for every row, so a passenger blocked by the refund rules shows
                        // its reason and can never appear selected.
                        val disabledText = detail?.let { refundDisabledText(p, it) }
                        // A disabled row always reads as unselected, even when its key is still in
                        // the set.
                        val selected = disabledText == null && key in selectedPassengerKeys
                        RefundPassengerRow(
                            passenger = p,
                            selected = selected,
                            disabledText = disabledText,
                            hint = null,
                            onToggle = {
                                selectedPassengerKeys = if (selected) selectedPassengerKeys - key else selectedPassengerKeys + key
                            },
                        )
                    }
                }
            }
            item {
                DemandSectionCard(title = "改签目标") {
                    // An unset date shows "请选择", because a date is required to submit. The two
                    // time rows show "不限", because they are optional.
                    RebookConditionRow("出发日期", departDate?.toString() ?: "请选择") { picker = "date" }
                    RebookConditionRow("最早出发", timeStart?.toString() ?: "不限") { picker = "start" }
                    RebookConditionRow("最晚出发", timeEnd?.toString() ?: "不限") { picker = "end" }
                }
            }
            item { PlaneDemandAfterSalesStatusNotice(PlaneDemandAfterSalesStatusUi.REBOOK) }
            item { GrassPageBottomSpacer() }
        }
    }

    // Only one sheet can be open at a time. Dismissing a sheet clears picker without changing any
    // value.
    when (picker) {
        "date" -> GrassDatePickerSheet(
            date = departDate ?: LocalDate.now().plusDays(1),
            onDismiss = { picker = null },
            onConfirm = { departDate = it; picker = null },
        )
        "start", "end" -> GrassTimePickerSheet(
            time = (if (picker == "start") timeStart else timeEnd) ?: LocalTime.of(8, 0),
            onDismiss = { picker = null },
            onConfirm = {
                if (picker == "start") timeStart = it else timeEnd = it
                picker = null
            },
        )
    }
}

@Composable
private fun RebookConditionRow(label: String, value: String, onClick: () -> Unit) {
    // The whole row is clickable, so a tap on either the label or the value opens its picker.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    ) {
        // The weight makes the label take the space left over, which pushes the value text to the
        // end of the row.
        Text(label, modifier = Modifier.weight(1f), color = GrassColors.secondaryTextColor, fontSize = 14.sp)
        Text(value, color = GrassColors.primaryTextColor, fontSize = 14.sp)
    }
}
