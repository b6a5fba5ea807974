/*
 * Shows one plane-demand refund, looked up by its refund number, and lets the user act on it:
 * agree to the merchant's amount, reapply after a rejection, cancel, or add remarks. All page
 * state lives in remembered MutableState holders. The refund is loaded into refundState by
 * reloadRefund when the page resumes, and is loaded again after each action, so every flag and
 * card is recomputed from the latest copy. Bottom-bar buttons only open dialogs or sheets, and
 * their confirm callbacks launch the suspend actions in the page's coroutine scope. The private
 * composables below draw the cards and label/value rows, and two extensions derive display text.
 */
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
import androidx.compose.runtime.MutableState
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
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund
import kotlinx.coroutines.launch

@Composable
fun PlaneDemandRefundDetailPage(nav: NavController, repo: PlaneDemandRepository, refundNo: String) {
    // The state holders are shared with the actions (reloadRefund, CancelRefundAction,
    // SubmitRemarkAction, RefundRemarkItem), which write them directly.
    val refundState = remember { mutableStateOf<PlaneDemandRefund?>(null) }
    // Both the page and the actions read and write the same holder through refundState, so a
    // reload inside an action redraws the whole page.
    var refund by refundState
    val showAllRemarksState = remember { mutableStateOf(false) }
    var showAllRemarks by showAllRemarksState
    // Null means no input sheet is open; "reject" picks the rejection wording, and any other value
    // (the page sets "reply") picks the remark or reply wording.
    val remarkModeState = remember { mutableStateOf<String?>(null) }
    var remarkMode by remarkModeState
    var showAgreeConfirm by remember { mutableStateOf(false) }
    var showReapplyConfirm by remember { mutableStateOf(false) }
    val showCancelConfirmState = remember { mutableStateOf(false) }
    var showCancelConfirm by showCancelConfirmState
    // A non-null message opens the one-button notice dialog further down.
    val cannotCancelMessageState = remember { mutableStateOf<String?>(null) }
    var cannotCancelMessage by cannotCancelMessageState
    val cancelSubmittingState = remember { mutableStateOf(false) }
    var cancelSubmitting by cancelSubmittingState
    val scope = rememberCoroutineScope()

    // The reload is keyed on refundNo and given refundState, so the loaded refund lands in the
    // holder the page reads.
    GrassReloadOnResume(refundNo) {
        reloadRefund(repo, refundNo, refundState)
    }

    // A local val can be smart-cast to non-null inside the lambdas below, which the delegated
    // refund property cannot.
    val item = refund
    // For example, refundStatus 0, merchantStatus 1 and userStatus 0 make this true. While refund
    // is still null, each comparison is null == 0 or null == 1, so all three action flags start
    // false.
    val canConfirmAmount = refund?.refundStatus == 0 && refund?.merchantStatus == 1 && refund?.userStatus == 0
    val canReapply = refund?.refundStatus == 101 && refund?.merchantStatus == 2
    // Cancel is offered only to initiator type 1, outside statuses 3, 103 and 104, and never
    // alongside confirm or reapply. With refundStatus 101 and merchantStatus 2, canReapply is
    // true, so canCancel is false. A null refund fails the first test, even though null passes the
    // !in check.
    val canCancel = refund?.initiatorType == 1 &&
        refund?.refundStatus !in listOf(3, 103, 104) &&
        !canConfirmAmount &&
        !canReapply
    // Only statuses 0, 101 and 103 count as not yet refunded by the merchant; status 1, for
    // example, makes this true.
    val merchantHasCompletedTicketRefund = item != null && item.refundStatus !in listOf(0, 101, 103)
    // The same flag decides whether the bottom bar is drawn and how much bottom padding the list
    // reserves.
    val hasBottomActions = canConfirmAmount || canReapply || canCancel

    GrassPage("退票详情", { nav.popBackStack() }, bottomBar = {
        if (item != null && hasBottomActions) {
            RefundDetailBottomActionBar(
                refund = item,
                canConfirmAmount = canConfirmAmount,
                canReapply = canReapply,
                canCancel = canCancel,
                cancelSubmitting = cancelSubmitting,
                onReject = { remarkMode = "reject" },
                onAgree = { showAgreeConfirm = true },
                onReapply = { showReapplyConfirm = true },
                onCancel = {
                    when {
                        // The order matters: a userStatus of 1 wins over a completed merchant
                        // refund. The confirm dialog opens only when neither case holds.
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

        // The 88dp bottom padding keeps the last card clear of the bottom action bar; without
        // actions, 24dp is enough.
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
            item(content = PlaneDemandRefundDetailSingletons.topSpacerItem)
            // Until the refund has loaded, a loading card stands in for the cards below.
            if (refund == null) item(content = PlaneDemandRefundDetailSingletons.loadingCardItem)
            refund?.let { item ->
                item { RefundStatusCardItem(item)(this) }
                // 申请信息
                item {
                    DetailCard {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            DetailRow("退款编号", item.refundNo)
                            DetailRow("退款状态", item.statusText)
                            DetailRow("原因", refundReasonText(item.refundReason))
                            DetailRow("发起方", item.initiatorText())
                            // The merchant handling row appears only while the refund is in status
                            // 0 and there is non-blank text to show.
                            if (item.refundStatus == 0 && item.merchantStatusText.isNotBlank()) {
                                DetailRow("商家处理", item.merchantStatusText)
                            }
                            // In status 1 the amount is shown as an explanation block. Otherwise
                            // the breakdown rows are shown, and when there are none, a single
                            // highlighted refund amount.
                            if (item.refundStatus == 1) {
                                RefundAmountExplanationBlock(item.amountBreakdownRows())
                            } else if (item.amountBreakdownRows().isNotEmpty()) {
                                DetailRow("账单明细", item.amountBreakdownRows())
                            } else {
                                DetailRow("退款金额", refundMoney(item.refundAmount), valueColor = GrassColors.primaryColor)
                            }
                        }
                    }
                }
                // Like the status card, these card builders return content that is invoked with
                // the LazyItemScope receiver.
                item { RefundProcessCardItem(item)(this) }
                item { RefundInfoCardItem(item)(this) }
                item { RefundPassengerCardItem(item)(this) }
                // The remark item gets the mode and show-all holders so that it can open the input
                // sheet or the full remark list itself.
                item { RefundRemarkItem(item, remarkModeState, showAllRemarksState)(this) }
            }
        }
    }

    // The dialog is closed before the coroutine starts. submitAgree then reports the result and
    // reloads the refund.
    if (showAgreeConfirm) {
        GrassAskCenterPop(
            text = "确认同意该退款金额吗？",
            rightText = "同意",
            onDismiss = { showAgreeConfirm = false },
            onConfirm = {
                showAgreeConfirm = false
                scope.launch { submitAgree(repo, refundNo, refundState) }
            }
        )
    }

    // Same flow as the agree dialog, but it calls submitReapply.
    if (showReapplyConfirm) {
        GrassAskCenterPop(
            text = "确认重新发起退票申请吗？",
            rightText = "重新发起",
            onDismiss = { showReapplyConfirm = false },
            onConfirm = {
                showReapplyConfirm = false
                scope.launch { submitReapply(repo, refundNo, refundState) }
            }
        )
    }

    if (showCancelConfirm) {
        GrassAskCenterPop(
            text = "确认取消退票申请吗？",
            rightText = if (cancelSubmitting) "处理中…" else "取消退票",
            onDismiss = {
                if (!cancelSubmitting) showCancelConfirm = false
            },
            onConfirm = {
                if (!cancelSubmitting) {
                    // The flag is set before the coroutine starts, so a second tap is ignored.
                    // While it is set, dismiss is blocked too. CancelRefundAction receives the
                    // state it needs to clear the flag and the dialog.
                    cancelSubmitting = true
                    // The scope comes from rememberCoroutineScope, so the action is cancelled if
                    // the page leaves the composition.
                    scope.launch {
                        CancelRefundAction(
                            repo = repo,
                            refundNo = refundNo,
                            showCancelConfirm = showCancelConfirmState,
                            cancelSubmitting = cancelSubmittingState,
                            refund = refundState,
                            cannotCancelMsg = cannotCancelMessageState
                        )()
                    }
                }
            }
        )
    }

    // Both buttons only clear the message. No refund action runs from this dialog.
    cannotCancelMessage?.let { tip ->
        GrassAskCenterPop(
            text = tip,
            rightText = "知道了",
            contentHeight = 176,
            showLeftButton = false,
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
            buttonText = actionTitle,
            onDismiss = { remarkMode = null },
            onSubmit = { text ->
                scope.launch {
                    // modeValue is the mode captured when the sheet opened. The holders let the
                    // action close the sheet and refresh the refund.
                    SubmitRemarkAction(repo, refundNo, text, modeValue,
                        remarkMode = remarkModeState,
                        refund = refundState
                    )()
                }
            }
        )
    }

    // Choosing reply here closes the list first and then sets the mode, which opens the input
    // sheet with the reply wording.
    if (showAllRemarks) {
        // The records are parsed again on each recomposition while the list sheet is open.
        val recordsList = parseRemarks(refund?.remarkRecords ?: "")
        RefundAllRemarksSheet(
            remarks = recordsList,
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
    // Every section of the page is wrapped in this same full-width white card with 10dp corners.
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
        // A fixed 84dp label column keeps the values of all rows aligned to the same start edge.
        Text(title, fontSize = 13.sp, color = GrayText, modifier = Modifier.width(84.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            // Each entry is drawn as its own right-aligned line under the same label, which is how
            // a breakdown list shows several amounts.
            rows.forEach { row ->
                Text(row, fontSize = 13.sp, color = valueColor, textAlign = TextAlign.End)
            }
        }
    }
}

@Composable
private fun RefundAmountExplanationBlock(rows: List<String>) {
    // Blank rows are dropped before indexing, so lastIndex always points at the last visible row.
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
        // When no rows remain, only the explanation line is shown.
        if (cleanRows.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF7F8FB))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The last row is marked as the total. With a fee row and an amount row, the fee
                // gets "·" in grey, and the amount gets "=" in bold primary color.
                cleanRows.forEachIndexed { index, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (index == cleanRows.lastIndex) "=" else "·",
                            fontSize = 12.sp,
                            color = if (index == cleanRows.lastIndex) GrassColors.primaryColor else GrayText,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(16.dp),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            row,
                            fontSize = 12.sp,
                            color = if (index == cleanRows.lastIndex) GrassColors.primaryColor else Color(0xFF2F3A4B),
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
 * A getter rather than a stored value, so the colour is read from GrassColors on each use.
 */
private val GrayText: Color get() = GrassColors.mutedTextColor

// initiator_type 2 is the merchant; any other value is the user who applied.
private fun PlaneDemandRefund.initiatorText(): String = if (initiatorType == 2) "商家" else "用户"

/**
 * Nothing to break down until the merchant has filled in an amount; then the handling fee (when
 * there is one) and, last, the refund amount.
 */
private fun PlaneDemandRefund.amountBreakdownRows(): List<String> =
    if (merchantStatus != 1 && refundAmount <= 0.0) emptyList()
    else listOfNotNull(handlingFee.takeIf { it > 0.0 }?.let { "手续费 ${refundMoney(it)}" }, "退款金额 ${refundMoney(refundAmount)}")

// Agrees to the merchant's amount, then reloads the refund.
internal suspend fun submitAgree(repo: PlaneDemandRepository, refundNo: String, refund: MutableState<PlaneDemandRefund?>) {
    // The result only chooses between an error toast and a success toast. The reload runs in
    // either case, so the page shows the current server state even after an error.
    when (val r = repo.refundConfirmAmount(refundNo, "agree")) {
        is RepoResult.Error -> ToastTopUtil.pop(r.message, isError = true)
        is RepoResult.Success -> ToastTopUtil.pop("操作成功", success = true)
    }
    reloadRefund(repo, refundNo, refund)
}

// Re-opens a refund the merchant rejected, then reloads it.
internal suspend fun submitReapply(repo: PlaneDemandRepository, refundNo: String, refund: MutableState<PlaneDemandRefund?>) {
    // The reapply call passes an empty string as its second argument.
    when (val r = repo.refundReapply(refundNo, "")) {
        is RepoResult.Error -> ToastTopUtil.pop(r.message, isError = true)
        is RepoResult.Success -> ToastTopUtil.pop("操作成功", success = true)
    }
    // As in submitAgree, the refund is reloaded whether or not the call succeeded.
    reloadRefund(repo, refundNo, refund)
}
