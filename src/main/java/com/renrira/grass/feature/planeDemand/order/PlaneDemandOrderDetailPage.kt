/*
 * Shows one order's detail and drives its after-sales actions. detailState starts from the
 * repository's cached detail, and reload refreshes it both on resume and on pull-to-refresh. Each
 * dialog or sheet below is opened by its own remembered flag or nullable record. TopCards and the
 * bottom-actions provider set those flags, and the dialogs clear them. A confirm first closes its
 * dialog, then launches the matching repository call with detailState so the result can update the
 * page. OrderDetailSheet frames every sheet, and RecordRow draws each clickable record line in the
 * cards.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPullRefresh
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderCancelApply
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandReceiptRecord
import com.renrira.grass.domain.planeDemand.moneyValue
import com.renrira.grass.feature.commonInformation.CommonCheckCircle
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.components.DemandSectionCard
import com.renrira.grass.feature.planeDemand.components.InfoLine
import com.renrira.grass.feature.planeDemand.components.PlaneDemandItineraryCard
import kotlinx.coroutines.launch

/**
 * 订单详情：状态、售后记录、航程、乘机人与联系人；底部按订单状态给出取消、支付、联系商家、退票与改签。
 */
@Composable
fun PlaneDemandOrderDetailPage(nav: NavController, repo: PlaneDemandRepository, orderNo: String, payCenter: PayCenterLauncher) {
    // Coroutines launched from this scope are cancelled when the page leaves composition, so a
    // pending call does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Starting from the cached detail lets the page draw at once; reload replaces it afterwards.
    val detailState = remember { mutableStateOf(repo.cachedOrderDetail(orderNo)) }
    val showCancelConfirm = remember { mutableStateOf(false) }
    val showPaidCancelConfirm = remember { mutableStateOf(false) }
    val showContactForRebook = remember { mutableStateOf(false) }
    val showReceiptConfirm = remember { mutableStateOf(false) }
    val showReceiptExtend = remember { mutableStateOf(false) }
    // While non-null, this opens the receipt record sheet further down, and closing the sheet sets
    // it back to null.
    val receiptRecordDetail = remember { mutableStateOf<PlaneDemandReceiptRecord?>(null) }
    // While non-null, this opens the cancel application sheet, in the same way as
    // receiptRecordDetail.
    val cancelRecordDetail = remember { mutableStateOf<PlaneDemandOrderCancelApply?>(null) }
    // The first reason starts selected; only reason 4 asks for typed text.
    val extendReason = remember { mutableIntStateOf(1) }
    val extendOtherReason = remember { mutableStateOf("") }
    // The status-bar top inset comes in pixels and is converted with the current density. For
    // example, 72 px at density 3 gives 24 dp, which the content uses for its top spacing.
    val topInsetDp = with(LocalDensity.current) { WindowInsets.statusBars.getTop(this).toDp() }
    val bottomActions = rememberBottomActionsProvider(
        detailState, orderNo, showCancelConfirm, payCenter, scope, repo, nav, showPaidCancelConfirm, showContactForRebook,
    )

    // Also on coming back from paying, a refund or a rebook, whose results change the order.
    GrassReloadOnResume(orderNo) { reload(repo, orderNo, detailState) }

    // The bottom bar comes from the provider built above, which shares detailState and the cancel
    // and rebook dialog flags with this page.
    GrassPage(title = "订单详情", onBack = { nav.popBackStack() }, bottomBar = bottomActions) {
        // Pull-to-refresh uses the same reload and the same state as the resume hook, so both
        // paths update the page the same way.
        GrassPullRefresh(onRefresh = { reload(repo, orderNo, detailState) }) { scrollModifier ->
            PlaneDemandOrderDetailContent(
                scrollModifier, detailState, topInsetDp, nav, showReceiptConfirm, showReceiptExtend, receiptRecordDetail, cancelRecordDetail,
            )
        }
    }

    // This confirm is for the plain cancel, while the paid case below has its own dialog and calls
    // cancelOrder instead. In both, the flag is cleared before launching, so the dialog closes
    // without waiting for the call.
    if (showCancelConfirm.value) {
        GrassAskCenterPop(
            text = "确认取消订单吗？",
            onDismiss = { showCancelConfirm.value = false },
            onConfirm = {
                showCancelConfirm.value = false
                scope.launch { cancelPlaneDemandOrder(repo, orderNo, scope, detailState) }
            },
        )
    }
    // The wording tells the user that a paid order needs the merchant's consent and is refunded
    // along the original payment route.
    if (showPaidCancelConfirm.value) {
        GrassAskCenterPop(
            text = "订单已支付，取消需商家同意后原路退款。确认申请取消吗？",
            onDismiss = { showPaidCancelConfirm.value = false },
            onConfirm = {
                showPaidCancelConfirm.value = false
                scope.launch { cancelOrder(repo, orderNo, scope, detailState) }
            },
        )
    }
    // openMerchant is called directly rather than inside scope.launch, because it receives the
    // scope itself.
    if (showContactForRebook.value) {
        GrassAskCenterPop(
            text = "商家暂未提供改签方案，请联系商家沟通改签。",
            rightText = "联系商家",
            onDismiss = { showContactForRebook.value = false },
            onConfirm = {
                showContactForRebook.value = false
                openMerchant(orderNo, scope, repo, nav)
            },
        )
    }
    // This confirms the receipt for the whole order. detailState is passed along so the receipt
    // card can change once the call returns.
    if (showReceiptConfirm.value) {
        GrassAskCenterPop(
            text = "确认已完成出行并确认收货吗？",
            onDismiss = { showReceiptConfirm.value = false },
            onConfirm = {
                showReceiptConfirm.value = false
                scope.launch { confirmReceipt(repo, orderNo, scope, detailState) }
            },
        )
    }
    // Both the whole row and the check circle set the same reason id, so tapping anywhere on a
    // line selects it.
    if (showReceiptExtend.value) {
        OrderDetailSheet("延长收货", { showReceiptExtend.value = false }) {
            EXTEND_RECEIPT_REASONS.forEach { (id, text) ->
                Row(
                    Modifier.fillMaxWidth().clickable { extendReason.intValue = id }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text, Modifier.weight(1f), color = GrassColors.primaryTextColor)
                    CommonCheckCircle(extendReason.intValue == id) { extendReason.intValue = id }
                }
            }
            // The text field shows only for reason 4, but extendOtherReason keeps its text when
            // the user picks another reason.
            if (extendReason.intValue == 4) {
                CommonFormRow("原因", extendOtherReason.value, "请输入延长收货的原因") { extendOtherReason.value = it }
            }
            // The sheet closes first, and extendReceipt then gets the typed text and the reason
            // state together, whatever reason is chosen.
            GrassBottomButton("确认延长", Modifier.fillMaxWidth().padding(top = 16.dp)) {
                showReceiptExtend.value = false
                scope.launch { extendReceipt(repo, orderNo, extendOtherReason.value, extendReason, scope, detailState) }
            }
        }
    }
    // The sheet title follows the record's action, as decided by receiptActionText.
    receiptRecordDetail.value?.let { record ->
        OrderDetailSheet(receiptActionText(record), { receiptRecordDetail.value = null }) {
            InfoLine("时间", record.createdAt.ifBlank { "--" })
            // Only extension records (actionType 2) carry a reason and the old and new
            // auto-confirm times. The reason id is looked up in EXTEND_RECEIPT_REASONS: 2 shows
            // its fixed label, 4 shows the user's own reasonText, and an unknown id shows "--".
            if (record.actionType == 2) {
                InfoLine("原因", EXTEND_RECEIPT_REASONS.toMap()[record.reasonType]?.let { if (record.reasonType == 4) record.reasonText else it } ?: "--")
                InfoLine("原确认时间", record.beforeAutoConfirmAt.ifBlank { "--" })
                InfoLine("延长至", record.afterAutoConfirmAt.ifBlank { "--" })
            }
        }
    }
    cancelRecordDetail.value?.let { apply ->
        OrderDetailSheet("取消申请", { cancelRecordDetail.value = null }) {
            // Missing values show "--", while handling time, refund amount and reject reason
            // appear only when present.
            InfoLine("申请单号", apply.cancelNo.ifBlank { "--" })
            InfoLine("状态", cancelApplyStatusText(apply))
            InfoLine("申请时间", apply.createdAt.ifBlank { "--" })
            if (apply.handledAt.isNotBlank()) InfoLine("处理时间", apply.handledAt)
            // The refund line is shown only for an amount above zero, in the price colour.
            if (apply.refundAmount > 0) InfoLine("退款金额", moneyValue(apply.refundAmount, fixedTwoDecimals = true), GrassColors.priceColor)
            if (apply.rejectReason.isNotBlank()) InfoLine("拒绝原因", apply.rejectReason)
        }
    }
}

/** Reasons to extend the receipt; 4 asks for the user's own text. */
private val EXTEND_RECEIPT_REASONS = listOf(1 to "行程尚未完成", 2 to "票务信息待核实", 3 to "与商家协商中", 4 to "其他原因")

/**
 * actionType 2 is an extension; every other value is read as a confirmation.
 */
private fun receiptActionText(record: PlaneDemandReceiptRecord) = if (record.actionType == 2) "延长收货" else "确认收货"

/**
 * This maps the cancel application status code to text: 10 means the merchant is handling it, 20
 * agreed, 30 rejected, and any other code shows "--".
 */
private fun cancelApplyStatusText(apply: PlaneDemandOrderCancelApply) = when (apply.applyStatus) {
    10 -> "商家处理中"
    20 -> "已同意"
    30 -> "已拒绝"
    else -> "--"
}

/**
 * Uppercasing makes "child" and "Child" match too. Any other value, blank included, counts as
 * adult.
 */
private fun passengerTypeText(type: String) = when (type.uppercase()) {
    "CHILD", "CHILDREN" -> "儿童"
    "INFANT" -> "婴儿"
    else -> "成人"
}

/** A bottom-bar button of the order detail; every action there looks the same. */
@Composable
internal fun AfterSaleButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Every bottom-bar and card action uses this outlined button at 44 dp high, so they look
    // alike.
    GrassBottomButton(text, modifier, filled = false, height = 44.dp, fontSize = 15.sp, enabled = enabled, onClick = onClick)
}

/** The order's state in large type, with its latest message under it. */
@Composable
internal fun OrderTitleView(detail: PlaneDemandOrderDetail) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        Text(detail.order.statusText, color = GrassColors.primaryTextColor, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        // The newest message is picked by eventAt, and no messages means no second line. Blank
        // parts are dropped before joining, so title "A" with empty content shows just "A".
        detail.messages.maxByOrNull { it.eventAt }?.let { message ->
            Text(
                listOf(message.title, message.content).filter { it.isNotBlank() }.joinToString("："),
                Modifier.padding(top = 4.dp),
                color = GrassColors.secondaryTextColor,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * After-sales cards: receipt (confirm or extend once tickets are issued, and its records), cancel
 * applications, refunds and rebooks, each leading to its detail.
 */
@Composable
internal fun TopCards(
    detail: PlaneDemandOrderDetail,
    nav: NavController,
    onConfirmReceipt: () -> Unit,
    onExtendReceipt: () -> Unit,
    onReceiptRecord: (PlaneDemandReceiptRecord) -> Unit,
    onCancelRecord: (PlaneDemandOrderCancelApply) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The receipt card appears once any passenger's ticketStatus is 10. Its records are listed
        // whether or not the receipt is already confirmed.
        if (detail.passengers.any { it.ticketStatus == 10 }) {
            DemandSectionCard("收货") {
                // With isReceiptConfirmed equal to 1, only the status shows; otherwise the
                // auto-confirm time and the extend and confirm buttons show.
                if (detail.order.isReceiptConfirmed == 1) {
                    InfoLine("状态", "已确认收货")
                } else {
                    InfoLine("自动确认", detail.order.autoConfirmReceiptAt.ifBlank { "--" })
                    Row(Modifier.padding(top = 8.dp)) {
                        AfterSaleButton("延长收货", Modifier.weight(1f), onClick = onExtendReceipt)
                        Spacer(Modifier.width(8.dp))
                        AfterSaleButton("确认收货", Modifier.weight(1f), onClick = onConfirmReceipt)
                    }
                }
                detail.receiptRecords.forEach { RecordRow(receiptActionText(it), it.createdAt) { onReceiptRecord(it) } }
            }
        }
        if (detail.cancelApplies.isNotEmpty()) {
            DemandSectionCard("取消申请") {
                detail.cancelApplies.forEach { RecordRow(cancelApplyStatusText(it), it.createdAt) { onCancelRecord(it) } }
            }
        }
        if (detail.refundApplies.isNotEmpty()) {
            DemandSectionCard("退票") {
                // Each refund record opens its own page, with the refund number in the route.
                detail.refundApplies.forEach { RecordRow("退票 ${it.statusText}", it.createdAt) { nav.navigate("planeDemand/refund/${it.refundNo}") } }
            }
        }
        if (detail.rebookApplies.isNotEmpty()) {
            DemandSectionCard("改签") {
                // Rebook records are titled by their rebook number and open the rebook page with
                // that number in the route.
                detail.rebookApplies.forEach { RecordRow("改签 ${it.rebookNo}", it.createdAt) { nav.navigate("planeDemand/rebook/${it.rebookNo}") } }
            }
        }
    }
}

/** Itinerary, passengers, contact and order facts; a rebook order links to the order it replaced. */
@Composable
internal fun MainOrderCard(detail: PlaneDemandOrderDetail, nav: NavController) {
    val order = detail.order
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PlaneDemandItineraryCard(detail.demand, detail.quote)
        DemandSectionCard("乘机人") {
            detail.passengers.forEach { p ->
                InfoLine(
                    p.name.ifBlank { "--" },
                    listOf(passengerTypeText(p.passengerType), p.certNo, p.ticketNo.ifBlank { p.ticketStatusText }).filter { it.isNotBlank() }.joinToString("  "),
                )
            }
        }
        DemandSectionCard("联系人") {
            InfoLine("姓名", order.contactName.ifBlank { "--" })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { InfoLine("手机号", order.contactPhone.ifBlank { "--" }) }
                // ContactPhoneButton returns a composable, which is invoked at once inside the
                // row.
                ContactPhoneButton(detail)()
            }
            if (order.contactEmail.isNotBlank()) InfoLine("邮箱", order.contactEmail)
        }
        DemandSectionCard("订单信息") {
            InfoLine("订单号", order.orderNo)
            InfoLine("订单金额", moneyValue(order.totalAmount, order.currency, true), GrassColors.priceColor)
            InfoLine("商家", detail.quote.merchantName.ifBlank { "--" })
            InfoLine("下单时间", order.createdAt.ifBlank { "--" })
            if (order.payAt.isNotBlank()) InfoLine("支付时间", order.payAt)
            // Only a rebook order (orderType 2) with an original order number gets a link back to
            // that order.
            if (order.orderType == 2 && order.originalOrderNo.isNotBlank()) {
                RecordRow("原订单 ${order.originalOrderNo}", "") { nav.navigate("planeDemand/order/${order.originalOrderNo}") }
            }
        }
    }
}

@Composable
private fun RecordRow(title: String, time: String, onClick: () -> Unit) {
    // The whole row is the tap target, and time may be empty, as the original-order link passes
    // "".
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = GrassColors.primaryTextColor, fontSize = 13.sp)
        Text(time, color = GrassColors.mutedTextColor, fontSize = 12.sp)
        Text(" ›", color = GrassColors.mutedTextColor, fontSize = 13.sp)
    }
}

@Composable
internal fun OrderDetailSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The header's close button and a dismiss gesture both call onClose, so either way the
    // caller's flag is cleared.
    GrassModalBottomSheet(onDismissRequest = onClose, containerColor = GrassColors.bottomSheetColor) {
        GrassBottomSheetHeader(title = title, onClose = onClose)
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp), content = content)
    }
}
