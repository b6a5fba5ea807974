package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun PlaneDemandRefundDetailPage(nav: NavController, repo: PlaneDemandRepository, refundNo: String) {
    var refund by remember { mutableStateOf<PlaneDemandRefund?>(null) }
    var showAllRemarks by remember { mutableStateOf(false) }
    var remarkMode by remember { mutableStateOf<String?>(null) }
    var showAgreeConfirm by remember { mutableStateOf(false) }
    var showReapplyConfirm by remember { mutableStateOf(false) }
    var showCancelConfirm by remember { mutableStateOf(false) }
    var cannotCancelMessage by remember { mutableStateOf<String?>(null) }
    var cancelSubmitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    GrassReloadOnResume(refundNo) {
        reloadRefund(repo, refundNo, setRefund = { refund = it })
    }

    // A local copy of the delegated state lets the compiler smart-cast it to non-null inside the
    // bottom-bar lambdas.
    val item = refund
    // The amount can only be confirmed when refundStatus is 0, merchantStatus is 1 and userStatus
    // is 0. A null refund makes every flag here false.
    val canConfirmAmount = refund?.refundStatus == 0 && refund?.merchantStatus == 1 && refund?.userStatus == 0
    val canReapply = refund?.refundStatus == 101 && refund?.merchantStatus == 2
    // Cancel is never offered together with confirm or reapply, and never for statuses 3, 103 or
    // 104. Confirm (status 0) and reapply (status 101) also exclude each other, so only one of the
    // three action groups can show.
    val canCancel = refund?.initiatorType == 1 &&
        refund?.refundStatus !in listOf(3, 103, 104) &&
        !canConfirmAmount &&
        !canReapply
    // This is true for any loaded status except 0, 101 and 103. Unlike canCancel, a null refund
    // yields false here.
    val merchantHasCompletedTicketRefund = item != null && item.refundStatus !in listOf(0, 101, 103)
    val hasBottomActions = canConfirmAmount || canReapply || canCancel

    GrassPage("退票详情", { nav.popBackStack() }, bottomBar = {
        if (item != null && hasBottomActions) {
            RefundDetailBottomActionBar(
                refund = item,
                showConfirmAmount = canConfirmAmount,
                showReapply = canReapply,
                showCancel = canCancel,
                cancelSubmitting = cancelSubmitting,
                onReject = { remarkMode = "reject" },
                onAgree = { showAgreeConfirm = true },
                onReapply = { showReapplyConfirm = true },
                onCancel = {
                    when {
                        // The userStatus check runs first, so its message wins even when the
                        // merchant has also completed the refund.
                        item.userStatus == 1 ->
                            cannotCancelMessage = "商家已在退票中，无法取消,请联系商家"
                        merchantHasCompletedTicketRefund ->
                            cannotCancelMessage = "商家已退票成功，无法取消"
                        else -> showCancelConfirm = true
                    }
                }
            )
        }
    }) {

        refund?.let { item ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = if (hasBottomActions) 88.dp else 24.dp
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 申请信息
                item {
                    DetailCard {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            DetailRow("退款编号", item.refundNo)
                            DetailRow("退款状态", item.statusText())
                            DetailRow("原因", item.refundReason)
                            DetailRow("发起方", item.initiatorText())
                            // The merchant-handling row appears only for status 0, and only when
                            // its text is not blank.
                            if (item.refundStatus == 0 && item.merchantStatusText().isNotBlank()) {
                                DetailRow("商家处理", item.merchantStatusText())
                            }
                            // Status 1 shows the explained breakdown. Other statuses show the
                            // plain breakdown, or fall back to the single refund amount when there
                            // are no breakdown rows.
                            if (item.refundStatus == 1) {
                                RefundAmountExplanationBlock(item.amountBreakdownRows())
                            } else if (item.amountBreakdownRows().isNotEmpty()) {
                                DetailRow("账单明细", item.amountBreakdownRows())
                            } else {
                                DetailRow("退款金额", item.refundAmount, valueColor = pd.primaryColor)
                            }
                        }
                    }
                }

            }
        }
    }

    if (showAgreeConfirm) {
        GrassAskCenterPop(
            title = "确认同意该退款金额吗？",
            tipText = "同意",
            onDismiss = { showAgreeConfirm = false },
            onConfirm = {
                showAgreeConfirm = false
                scope.launch { submitAgree(repo, refundNo, setRefund = { refund = it }) }
            }
        )
    }

    if (showReapplyConfirm) {
        GrassAskCenterPop(
            title = "确认重新发起退票申请吗？",
            tipText = "重新发起",
            onDismiss = { showReapplyConfirm = false },
            onConfirm = {
                showReapplyConfirm = false
                scope.launch { submitReapply(repo, refundNo, setRefund = { refund = it }) }
            }
        )
    }

    if (showCancelConfirm) {
        GrassAskCenterPop(
            title = "确认取消退票申请吗？",
            tipText = if (cancelSubmitting) "处理中…" else "取消退票",
            onDismiss = {
                if (!cancelSubmitting) showCancelConfirm = false
            },
            onConfirm = {
                if (!cancelSubmitting) {
                    // The flag is set before the coroutine starts, so a second tap is ignored.
                    // While it is set, dismiss is blocked too. submitCancel receives the setters
                    // it needs to clear the flag and the dialog.
                    cancelSubmitting = true
                    scope.launch {
                        submitCancel(
                            repo = repo,
                            refundNo = refundNo,
                            setShowConfirm = { showCancelConfirm = it },
                            setSubmitting = { cancelSubmitting = it },
                            setRefund = { refund = it },
                            setCannotCancelMessage = { cannotCancelMessage = it }
                        )
                    }
                }
            }
        )
    }

    cannotCancelMessage?.let { tip ->
        GrassAskCenterPop(
            title = tip,
            tipText = "知道了",
            height = 176,
            centerBtn = false,
            onDismiss = { cannotCancelMessage = null },
            onConfirm = { cannotCancelMessage = null }
        )
    }

    remarkMode?.let { modeValue ->
        val title = if (modeValue == "reject") "拒绝理由" else if (parseRemarks(refund?.remarkRecords ?: "").isEmpty()) "给商家备注" else "回复"
        val placeholder = if (modeValue == "reject") "请输入拒绝理由" else "请输入要给商家的备注"
        val actionTitle = if (modeValue == "reject") "提交拒绝" else "回复商家"

        RefundRemarkInputSheet(
            title = title,
            placeholder = placeholder,
            actionTitle = actionTitle,
            onDismiss = { remarkMode = null },
            onSubmit = { text ->
                scope.launch {
                    submitRemark(repo, refundNo, text, modeValue,
                        setMode = { remarkMode = it },
                        setRefund = { refund = it }
                    )
                }
            }
        )
    }

    if (showAllRemarks) {
        val recordsList = parseRemarks(refund?.remarkRecords ?: "")
        RefundAllRemarksSheet(
            records = recordsList,
            onDismiss = { showAllRemarks = false },
            onReply = {
                showAllRemarks = false
                remarkMode = "reply"
            }
        )
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) { content() }
}

@Composable
private fun DetailRow(title: String, value: String, valueColor: Color = GrayText) {
    DetailRow(title, listOf(value), valueColor)
}

@Composable
private fun DetailRow(title: String, rows: List<String>, valueColor: Color = GrayText) {
    Row(verticalAlignment = Alignment.Top) {
        // The 84dp title width matches the label width in RefundAmountExplanationBlock, so labels
        // line up across both layouts.
        Text(title, fontSize = 13.sp, color = GrayText, modifier = Modifier.width(84.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            rows.forEach { row ->
                Text(row, fontSize = 13.sp, color = valueColor, textAlign = TextAlign.End)
            }
        }
    }
}

@Composable
private fun RefundAmountExplanationBlock(rows: List<String>) {
    // Blank rows are dropped before lastIndex is used, so the "=" marker and highlight always land
    // on the last visible row.
    val cleanRows = rows.filter { it.isNotBlank() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text("退票说明", fontSize = 13.sp, color = GrayText, modifier = Modifier.width(84.dp))
            Text(
                "本页金额为退回乘机人账户的金额，请对照税款明细关注保险费用",
                fontSize = 12.sp,
                color = GrayText,
                modifier = Modifier.weight(1f),
                lineHeight = 18.sp
            )
        }
        if (cleanRows.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF7F8FB))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                cleanRows.forEachIndexed { index, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every row but the last gets "·". The last gets "=" in the primary color,
                        // so it reads as the result line.
                        Text(
                            if (index == cleanRows.lastIndex) "=" else "·",
                            fontSize = 12.sp,
                            color = if (index == cleanRows.lastIndex) pd.primaryColor else GrayText,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(16.dp),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            row,
                            fontSize = 12.sp,
                            color = if (index == cleanRows.lastIndex) pd.primaryColor else Color(0xFF2F3A4B),
                            fontWeight = if (index == cleanRows.lastIndex) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Start
                        )
                    }
                }
            }
        }
    }
}

/**
 * Parses remark text, one record per line. Three line forms are accepted: time|label|content,
 * "time label content" with seconds, and the same without seconds. Lines in any other form are
 * skipped. The result is sorted by time.
 */
private fun parseRemarks(recordsText: String): List<RefundRemark> {
    if (recordsText.isBlank()) return emptyList()
    // trim also strips a trailing "\r", so CRLF text yields the same lines.
    val lines = recordsText.split("\n").map { it.trim() }.filter { it.isNotBlank() }
    val out = mutableListOf<RefundRemark>()

    val fmtWithSec = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    val fmtNoSec = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    for (line in lines) {
        val time: Date
        val typeLabel: String
        val content: String

        if (line.contains("|")) {
            // limit = 3 keeps any further "|" inside the content.
            val parts = line.split("|", limit = 3)
            time = fmtWithSec.parse(parts.getOrElse(0) { "" }.trim()) ?: continue
            typeLabel = parts.getOrElse(1) { "" }.trim()
            content = parts.getOrElse(2) { "" }.trim()
            out.add(RefundRemark(time, typeLabel, content))
            continue
        }

        // 无分隔符：<时间> <内容> 或 <时间> <标签> <内容>
        val secDateRegex = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})")
        val m = secDateRegex.find(line)
        if (m != null) {
            time = fmtWithSec.parse(m.groupValues[1]) ?: continue
            val rest = line.substring(m.range.last + 1).trim()
            val split = rest.split(" ", limit = 2)
            // When rest has no space, split gives one element, which becomes both label and
            // content. For example, rest "好的" gives label "好的" and content "好的". An empty rest
            // gives label "商家回复" and empty content.
            typeLabel = split.getOrElse(0) { "商家回复" }.trim().ifBlank { "商家回复" }
            content = split.getOrElse(1) { rest }.trim()
            out.add(RefundRemark(time, typeLabel, content))
            continue
        }

        val noSecDateRegex = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})")
        val m2 = noSecDateRegex.find(line)
        if (m2 != null) {
            time = fmtNoSec.parse(m2.groupValues[1]) ?: continue
            val rest = line.substring(m2.range.last + 1).trim()
            val split = rest.split(" ", limit = 2)
            typeLabel = split.getOrElse(0) { "商家回复" }.trim().ifBlank { "商家回复" }
            content = split.getOrElse(1) { rest }.trim()
            out.add(RefundRemark(time, typeLabel, content))
            continue
        }
    }

    // sortedBy is stable, so records with equal times keep their order from the text.
    return out.sortedBy { it.time.time }
}
