/*
 * Lets a user pick which passengers of a plane-demand order to refund, choose a reason, read the
 * refund rules and submit a refund application. A LaunchedEffect keyed on orderNo fills the shared
 * detail and selection state through loadOrderDetail. The passenger rows, their disabled state and
 * the rule lines are all derived from that detail on every recomposition. refundDisabledText is
 * checked both when rows are drawn and again when the submit list is built. Submission runs on the
 * composition's coroutine scope, and a success clears the selection and navigates to the refund
 * page for the returned value.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger
import com.renrira.grass.feature.planeDemand.components.DemandNotice
import com.renrira.grass.feature.planeDemand.components.DemandSectionCard

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray

@Composable
fun PlaneDemandRefundApplyPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    orderNo: String,
) {
    // Holds the numeric code of the chosen entry in reasons; starting at 1 means a submission
    // always carries a reason even if the user never taps one.
    var reason by remember { mutableIntStateOf(1) }
    // The state holders are kept as objects so loadOrderDetail can write into them, while the
    // delegated vars below read and write the same values.
    val detailState = remember { mutableStateOf<PlaneDemandOrderDetail?>(null) }
    var detail by detailState
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedPassengerKeys by selectedState
    val scope = rememberCoroutineScope()
    // Tracks the in-flight refund request so the submit handler can tell whether one is still
    // running.
    var submitJob by remember { mutableStateOf<Job?>(null) }
    val reasons = listOf(1 to "自愿退票", 2 to "与航司协商一致", 3 to "航班取消", 4 to "因伤病无法出行")
    // Read once into a local so the null-safe chains below all see the same snapshot.
    val loadedDetail = detail
    // Stays empty until the detail loads, so the passenger card shows no rows and submitting finds
    // nothing to send.
    val passengers = loadedDetail?.passengers.orEmpty()
    // With no quote or an empty rule the input is blank, so the list falls back to its single
    // default line.
    val ruleLines = refundRuleLines(loadedDetail?.quote?.refundRule.orEmpty())

    // Keyed on orderNo, so the load runs on entry and runs again only when a different order
    // number is passed.
    LaunchedEffect(orderNo) {
        loadOrderDetail(
            repository = repo,
            orderNo = orderNo,
            detail = detailState,
            selected = selectedState,
        )
    }

    GrassPage(
        title = "申请退票",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                // The selection set holds keys only, so eligibility is rechecked here and
                // passengers that have become disabled are dropped; nothing is sent without loaded
                // detail and at least one eligible pick.
                GrassBottomButton(
                    text = "提交退票申请",
                    onClick = {
                        val current = detail ?: return@GrassBottomButton
                        val selected = passengers
                            .filter { refundPassengerKey(it) in selectedPassengerKeys && refundDisabledText(it, current) == null }
                        if (selected.isEmpty()) return@GrassBottomButton
                        // A tap while an application is running is ignored.
                        if (submitJob?.isActive == true) return@GrassBottomButton
                        submitJob = scope.launch {
                            // Blank identifiers on the order fall back in turn: orderNo to the
                            // route argument, demandNo to the demand record, quoteNo to the quote
                            // record.
                            val result = repo.refundApply(
                                orderNo = current.order.orderNo.ifBlank { orderNo },
                                demandNo = current.order.demandNo.ifBlank { current.demand.demandNo },
                                quoteNo = current.order.quoteNo.ifBlank { current.quote.quoteNo },
                                reason = reason,
                                passengers = selected,
                            )
                            // On error the message is shown as an error toast and the selection is
                            // kept, so the user can retry with the same picks.
                            when (result) {
                                is RepoResult.Success -> {
                                    selectedPassengerKeys = emptySet()
                                    // The success payload is placed directly into the route of the
                                    // refund detail page.
                                    nav.navigate("planeDemand/refund/${result.data}")
                                }
                                is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    ) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = PlaneDemandRefundApplySingletons.topSpacerItem)
            item { Spacer(Modifier.height(4.dp)) }
            item { DemandSectionCard(title = "选择退票乘机人") {
                    passengers.forEach { p ->
                        val key = refundPassengerKey(p)
                        // Computed per row, so labels and click-ability follow the latest detail;
                        // it is null while the detail is still loading.
                        val disabledText = detail?.let { refundDisabledText(p, it) }
                        // A disabled passenger is never drawn as selected, even if its key is
                        // still in the set.
                        val selected = disabledText == null && key in selectedPassengerKeys
                        RefundPassengerRow(
                            passenger = p,
                            selected = selected,
                            disabledText = disabledText,
                            hint = refundPassengerHint(p),
                            onToggle = {
                                selectedPassengerKeys = if (selected) {
                                    // Set arithmetic makes toggling idempotent; passengers that
                                    // share a key toggle together.
                                    selectedPassengerKeys - key
                                } else {
                                    selectedPassengerKeys + key
                                }
                            },
                        )
                    }
                } }
            item { DemandSectionCard(title = "退票原因") {
                    // Exactly one row is marked, the one whose code equals reason; tapping
                    // replaces the code.
                    reasons.forEach { (value, label) ->
                        RefundReasonRow(
                            title = label,
                            selected = reason == value,
                            onClick = { reason = value },
                        )
                    }
                } }
            item { DemandSectionCard(title = "退票规则") {
                    ruleLines.forEach { line ->
                        Text(
                            text = line,
                            color = GrassColors.secondaryTextColor,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 4.dp),
                        )
                    }
                } }
            item { DemandNotice("提交后按实时航司规则处理退款，最终退款金额以航司实际处理结果为准。") }
            item(content = PlaneDemandRefundApplySingletons.bottomSpacerItem)
        }
    }
}

@Composable
internal fun RefundReasonRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Radio-style row: the selected state only changes the tint, border and weight. Clipping
    // before clickable keeps the touch ripple inside the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(
                if (selected) GrassColors.themeColor.copy(alpha = 0.08f) else GrassColors.backgroundColor.copy(alpha = 0.62f),
                GrassButtonDefaults.shape,
            )
            .border(
                width = 1.dp,
                color = if (selected) GrassColors.themeColor.copy(alpha = 0.38f) else GrassColors.transparentColor,
                shape = GrassButtonDefaults.shape,
            )
            .clip(GrassButtonDefaults.shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (selected) GrassColors.themeColor else GrassColors.mutedTextColor,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = title,
            color = GrassColors.secondaryTextColor,
            fontSize = 13.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}

@Composable
internal fun RefundPassengerRow(
    passenger: PlaneDemandPassenger,
    selected: Boolean,
    disabledText: String?,
    hint: String?,
    onToggle: () -> Unit,
) {
    // disabledText is not shown as text here; it only dims the whole row through alpha, switches
    // the background and icon, and turns off clicks, so tapping a disabled row does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .alpha(if (disabledText != null) 0.62f else 1f)
            .background(
                when {
                    // The disabled case is tested first, so it wins over selected.
                    disabledText != null -> GrassColors.backgroundColor.copy(alpha = 0.45f)
                    selected -> GrassColors.themeColor.copy(alpha = 0.07f)
                    else -> GrassColors.backgroundColor.copy(alpha = 0.7f)
                },
                shape = GrassButtonDefaults.shape,
            )
            .border(
                width = 1.dp,
                color = if (selected) GrassColors.themeColor.copy(alpha = 0.45f) else GrassColors.transparentColor,
                shape = GrassButtonDefaults.shape,
            )
            .clip(GrassButtonDefaults.shape)
            .clickable(enabled = disabledText == null, onClick = onToggle)
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = when {
                disabledText != null -> Icons.Rounded.RemoveCircleOutline
                selected -> Icons.Rounded.CheckCircle
                else -> Icons.Rounded.RadioButtonUnchecked
            },
            contentDescription = null,
            tint = when {
                disabledText != null -> GrassColors.mutedTextColor.copy(alpha = 0.7f)
                selected -> GrassColors.themeColor
                else -> GrassColors.mutedTextColor.copy(alpha = 0.65f)
            },
            modifier = Modifier.size(20.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name is shown as "--".
                Text(
                    text = passenger.name.ifBlank { "--" },
                    color = GrassColors.secondaryTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = passengerType(passenger.passengerType),
                    color = GrassColors.mutedTextColor,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .background(GrassColors.mutedTextColor.copy(alpha = 0.10f), RoundedCornerShape(9.dp))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                )
                // Hints whose text is in the listed set are drawn in the theme colour; any other
                // hint text is drawn muted.
                if (hint != null) {
                    Text(
                        text = hint,
                        color = when (hint) {
                            "已退票成功", "改签后票已退", "已改签" -> GrassColors.themeColor
                            else -> GrassColors.mutedTextColor
                        },
                        fontSize = 11.sp,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .background(GrassColors.mutedTextColor.copy(alpha = 0.10f), RoundedCornerShape(9.dp))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
            // One line of certificate type and masked number, plus the ticket number only when it
            // is not blank.
            Text(
                text = "${certificateType(passenger.certType)}  ${maskCertificate(passenger.certNo)}${if (passenger.ticketNo.isBlank()) "" else "  票号 ${passenger.ticketNo}"}",
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
                maxLines = 1,
            )
        }
    }
}

/**
 * Code 2 maps to the passport label; every other value, including 0, maps to the identity-card
 * label.
 */
private fun certificateType(value: Int): String = if (value == 2) "护照" else "身份证"

/**
 * Numbers longer than 8 characters keep only their first and last four, e.g. "ABCDEFGHIJ" becomes
 * "ABCD****GHIJ"; shorter numbers are shown unchanged.
 */
private fun maskCertificate(value: String): String = when {
    value.isBlank() -> "--"
    value.length > 8 -> "${value.take(4)}****${value.takeLast(4)}"
    else -> value
}

/**
 * Matching ignores case; blank or unknown values fall to the adult label.
 */
private fun passengerType(value: String): String = when (value.uppercase()) {
    "CHILD", "CHILDREN" -> "儿童"
    "INFANT" -> "婴儿"
    else -> "成人"
}

/**
 * Prefers a positive id, then the certificate number, then the name: id 42 gives "42", while id 0
 * with certificate "X1" gives "X1". Two passengers with no id, no certificate and the same name
 * share one key.
 */
internal fun refundPassengerKey(passenger: PlaneDemandPassenger): String =
    passenger.id.takeIf { it > 0 }?.toString()
        ?: passenger.certNo.ifBlank { passenger.name }

/**
 * Checks run in order and the first match wins; null means the passenger may be refunded. A
 * ticketStatus other than 10 is always reported as ticketing. A passenger rebooked (changeStatus
 * 20) whose rebooked ticket was already refunded passes the change checks and goes on to the
 * application scan.
 */
internal fun refundDisabledText(passenger: PlaneDemandPassenger, detail: PlaneDemandOrderDetail): String? {
    if (passenger.ticketStatus != 10) return "出票中"
    if (passenger.refundStatus == 20) return "已退票成功"
    if (passenger.refundStatus == 10) return "退票处理中"
    if (passenger.changeStatus == 20 && !passenger.rebookTicketRefunded) return "已改签"
    if (passenger.changeStatus == 10) return "改签中"
    return refundApplyState(passenger.id, detail)
}

/**
 * Only the rebooked-and-refunded case gets a hint; it is the same case that refundDisabledText
 * lets through its change checks.
 */
internal fun refundPassengerHint(passenger: PlaneDemandPassenger): String? {
    if (passenger.changeStatus == 20 && passenger.rebookTicketRefunded) return "改签后票已退"
    return null
}

// A completed refund for the passenger wins over any application still in progress.
private fun refundApplyState(passengerId: Long, detail: PlaneDemandOrderDetail): String? {
    // Applications identify passengers by passenger_id, so without a positive id no match is
    // possible and no state is reported.
    if (passengerId <= 0) return null
    var state: String? = null
    for (item in detail.refundApplies) {
        // Applications with status 103 or 104 are skipped as if they did not list the passenger.
        if (item.refundStatus == 103 || item.refundStatus == 104) continue
        // passengerList is parsed as a JSON array of objects; malformed JSON counts as not
        // containing the passenger, and entries without passenger_id never match.
        val contains = runCatching {
            val arr = JSONArray(item.passengerList)
            (0 until arr.length()).any { index ->
                val p = arr.optJSONObject(index)
                p?.has("passenger_id") == true && p.optLong("passenger_id") == passengerId
            }
        }.getOrDefault(false)
        if (!contains) continue
        val text = when (item.refundStatus) {
            // Statuses 1, 2, 3 and 102 count as a completed refund; every other status that was
            // not skipped counts as still processing.
            1, 2, 3, 102 -> "已退票成功"
            else -> "退票处理中"
        }
        // Once success is recorded it is never overwritten: a processing application then a
        // successful one yields success, and so does the reverse order.
        if (state != "已退票成功") state = text
    }
    return state
}

/**
 * Full-width and ASCII semicolons both split lines: "a；b; ;c" yields "a", "b" and "c". Blank input
 * yields the single default line.
 */
private fun refundRuleLines(value: String): List<String> =
    value.replace("；", ";")
        .split(";")
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .ifEmpty { listOf("以航司实际出票规则为准") }
