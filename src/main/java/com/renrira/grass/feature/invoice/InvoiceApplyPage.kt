/*
 * Builds the invoice application screen in Compose. The page composable keeps every form value in
 * (mostly saveable) state: email, the single chosen voucher id, a passenger-to-voucher id map, the
 * split flag, the chosen remarks and the sheet flags. It passes plain values down to stateless
 * content composables. The bottom bar and the voucher sheet get the state holders themselves, so
 * their writes show up on the page at the next recomposition. Vouchers come from the repository's
 * shared state flow, and passengers are loaded once per invoice id. Two Savers flatten the map and
 * the set into lists so they survive saved-instance state.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.GrassReloadOnResume
import com.renrira.grass.core.design.GrassScrollableBottomSheet
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.InvoicePassengerInfo
import com.renrira.grass.domain.common.VoucherInfo
import java.util.Locale

/**
 * Owns all page state. activeVoucherId starts at 0L, and activeVoucher resolves to null whenever
 * no loaded voucher has that id, including while the voucher list is still loading.
 */
@Composable
fun InvoiceApplyPage(
    nav: NavController,
    repo: CommonRepository,
    canInvoice: CanInvoiceInfo,
) {
    // The bottom bar and the voucher sheet take these state holders; the page reads and writes
    // them through the delegates.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val activeVoucherIdState = rememberSaveable { mutableStateOf(0L) }
    var activeVoucherId by activeVoucherIdState
    // The collected value stays null until the repository has loaded vouchers. The LaunchedEffect
    // below uses that null to decide whether to fetch.
    val cachedVouchers by repo.vouchersState.collectAsState()
    // orEmpty lets the id lookups below run against an empty list before loading finishes.
    val vouchers = cachedVouchers.orEmpty()
    // Resolved again on each recomposition. If the stored id drops out of the list, this becomes
    // null, but the stored id itself is not cleared.
    val activeVoucher = vouchers.firstOrNull { it.id == activeVoucherId }
    // Plain remember, so the list is not saved; it is refilled only by the load keyed on
    // canInvoice.id. It stays empty when that load fails or is skipped.
    var passengers by remember { mutableStateOf<List<InvoicePassengerInfo>>(emptyList()) }
    // Maps passenger id to voucher id. Ids rather than objects are stored so that
    // splitVoucherIdsSaver can persist the map as a list of longs.
    val splitVoucherIdsState = rememberSaveable(stateSaver = splitVoucherIdsSaver) { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    var splitVoucherIds by splitVoucherIdsState
    // Turns ids into loaded vouchers and drops entries whose voucher is not in the list. Example:
    // the map {7→3, 8→9} with only voucher 3 loaded gives {7→voucher 3}, so passenger 8 shows as
    // unselected.
    val splitVouchers = splitVoucherIds.mapNotNull { (passengerId, voucherId) ->
        vouchers.firstOrNull { it.id == voucherId }?.let { passengerId to it }
    }.toMap()
    val isSplitInvoiceState = rememberSaveable { mutableStateOf(false) }
    var isSplitInvoice by isSplitInvoiceState
    val editingPassengerIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var editingPassengerId by editingPassengerIdState
    val voucherSelectVisibleState = rememberSaveable { mutableStateOf(false) }
    var voucherSelectVisible by voucherSelectVisibleState
    val reopenVoucherSelectAfterAddState = rememberSaveable { mutableStateOf(false) }
    var reopenVoucherSelectAfterAdd by reopenVoucherSelectAfterAddState
    // The remark set starts with the order-number remark chosen, and the user may deselect every
    // option.
    val selectedRemarksState = rememberSaveable(stateSaver = invoiceRemarkSetSaver) { mutableStateOf(setOf(InvoiceRemarkOrderNo)) }
    var selectedRemarks by selectedRemarksState
    val scope = rememberCoroutineScope()
    // Split invoicing is offered only when source equals 1 and the passenger list is non-empty. It
    // is therefore hidden before the passenger load finishes and after it fails.
    val canUseSplitInvoice = canInvoice.source == 1 && passengers.isNotEmpty()
    // In split mode the amount sums only passengers that have a resolved voucher. For example,
    // passengers at 120.5 and 80 with only the first assigned give 120.5. Otherwise the order
    // price in fen is divided by 100, so 12345 becomes 123.45.
    val amountYuan = if (isSplitInvoice) {
        passengers
            .filter { splitVouchers.containsKey(it.id) }
            .sumOf { it.finalPriceYuan }
    } else {
        canInvoice.priceFen / 100.0
    }

    // This fetches only while the state is still null. A loaded empty list counts as loaded and is
    // not fetched again. The result data is not used here; the page reads the list only from
    // repo.vouchersState.
    LaunchedEffect(cachedVouchers) {
        if (cachedVouchers != null) return@LaunchedEffect
        when (val result = repo.vouchers()) {
            is CommonResult.Success -> Unit
            is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
        }
    }

    // Keyed on the invoice id, so passengers reload only when a different invoice is shown. For
    // other sources or a blank order number, passengers stay empty and split mode is unavailable.
    LaunchedEffect(canInvoice.id) {
        if (canInvoice.source != 1 || canInvoice.orderNo.isBlank()) return@LaunchedEffect
        when (val result = repo.invoiceAvailablePassengers(canInvoice)) {
            is CommonResult.Success -> passengers = result.data
            is CommonResult.Error -> ToastTopUtil.pop(result.message, error = true)
        }
    }

    // The flag is set through reopenVoucherSelectOnResume on the sheet. It is cleared
    // before the sheet is shown, so the sheet reopens on one resume only and not on every later
    // resume.
    GrassReloadOnResume {
        if (reopenVoucherSelectAfterAdd) {
            reopenVoucherSelectAfterAdd = false
            voucherSelectVisible = true
        }
    }

    GrassPage(
        title = "报销凭证",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                // The bottom bar receives the derived amount, the resolved vouchers and five state
                // holders (email, split flag, selected voucher id, remarks, split map). It can
                // read and write these directly rather than through callbacks.
                BottomActionBarContent(
                    amountYuan = amountYuan,
                    scope = scope,
                    selectedVoucher = activeVoucher,
                    splitVouchers = splitVouchers,
                    repo = repo,
                    canInvoice = canInvoice,
                    nav = nav,
                    emailState = emailState,
                    isSplitState = isSplitInvoiceState,
                    selectedVoucherIdState = activeVoucherIdState,
                    selectedRemarksState = selectedRemarksState,
                    splitVoucherIdsState = splitVoucherIdsState,
                    vouchers = vouchers,
                )
            }
        },
    ) {
        // The content holds no state of its own. Each callback below writes into the page state.
        // onOpenVoucherSelect records null when opened from the single header row, or a passenger
        // id when opened from a split row, before showing the sheet.
        InvoiceApplyContent(
            passengers = passengers,
            activeVoucher = activeVoucher,
            splitVouchers = splitVouchers,
            isSplitInvoice = isSplitInvoice,
            canUseSplitInvoice = canUseSplitInvoice,
            email = email,
            selectedRemarks = selectedRemarks,
            onOpenVoucherSelect = { passengerId ->
                editingPassengerId = passengerId
                voucherSelectVisible = true
            },
            onRemoveSplitVoucher = { passengerId -> splitVoucherIds = splitVoucherIds - passengerId },
            onToggleRemark = { remarkId ->
                selectedRemarks = if (remarkId in selectedRemarks) {
                    // Set arithmetic toggles the id, so a remark can never be present twice.
                    // Removing the last remark leaves an empty set.
                    selectedRemarks - remarkId
                } else {
                    selectedRemarks + remarkId
                }
            },
            onToggleSplitMode = {
                isSplitInvoice = !isSplitInvoice
                if (!isSplitInvoice) {
                    // Leaving split mode clears the editing target and the single voucher id. The
                    // split map is kept, so switching back restores the earlier per-passenger
                    // choices whose vouchers still exist.
                    editingPassengerId = null
                    activeVoucherId = 0L
                }
            },
            onEmailChange = { email = it },
        )
    }

    // The sheet is composed only while the flag is true. Dismissing it or pressing close sets the
    // flag false, which removes it from composition.
    if (voucherSelectVisible) {
        // The same fixed height sizes the scrollable sheet and is also passed to its content.
        val sheetHeight = 480.dp
        GrassModalBottomSheet(
            onDismissRequest = { voucherSelectVisible = false },
            containerColor = GrassColors.backgroundColor,
        ) {
            GrassScrollableBottomSheet(
                title = "选择发票抬头",
                onClose = { voucherSelectVisible = false },
                modifier = Modifier.fillMaxWidth().height(sheetHeight),
            ) {
                // Gets the same state holders the page uses, including editingPassengerIdState
                // (null for the whole-order header, otherwise a passenger id) and the reopen flag
                // that the resume handler above checks.
                InvoiceApplyBottomSheetContent(
                    sheetHeight = sheetHeight,
                    vouchers = vouchers,
                    nav = nav,
                    showVoucherSelect = voucherSelectVisibleState,
                    reopenVoucherSelectOnResume = reopenVoucherSelectAfterAddState,
                    splitVouchers = splitVouchers,
                    selectedVoucher = activeVoucher,
                    selectingPassengerId = editingPassengerIdState,
                    selectedVoucherId = activeVoucherIdState,
                    splitVoucherIds = splitVoucherIdsState,
                )
            }
        }
    }
}

/**
 * Lays the form out as one vertically scrolling column with three titled sections: invoice type,
 * invoice details and recipient email.
 */
@Composable
private fun InvoiceApplyContent(
    passengers: List<InvoicePassengerInfo>,
    activeVoucher: VoucherInfo?,
    splitVouchers: Map<Long, VoucherInfo>,
    isSplitInvoice: Boolean,
    canUseSplitInvoice: Boolean,
    email: String,
    selectedRemarks: Set<Int>,
    onOpenVoucherSelect: (Long?) -> Unit,
    onRemoveSplitVoucher: (Long) -> Unit,
    onToggleRemark: (Int) -> Unit,
    onToggleSplitMode: () -> Unit,
    onEmailChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GrassPageFormTopSpacer()

        Text("01 选择开票类型", modifier = Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
        InvoiceTypeCard()

        Text("02 填写开票信息", modifier = Modifier.padding(start = 12.dp, top = 23.dp), fontWeight = FontWeight.SemiBold)
        InvoiceHeaderSection(
            modifier = Modifier.padding(top = 13.dp),
            activeVoucher = activeVoucher,
            passengers = passengers,
            splitVouchers = splitVouchers,
            isSplitInvoice = isSplitInvoice,
            canUseSplitInvoice = canUseSplitInvoice,
            selectedRemarks = selectedRemarks,
            onOpenVoucherSelect = onOpenVoucherSelect,
            onRemoveSplitVoucher = onRemoveSplitVoucher,
            onToggleRemark = onToggleRemark,
            onToggleSplitMode = onToggleSplitMode,
        )

        Text("03 填写收件信息", modifier = Modifier.padding(start = 12.dp, top = 23.dp), fontWeight = FontWeight.SemiBold)
        GrassCard(
            modifier = Modifier.padding(top = 13.dp),
            content = { InvoiceEmailCardContent(email, onEmailChange) },
        )
        // Adds 200dp of empty space after the email card so the end of the form can scroll higher.
        Spacer(Modifier.height(200.dp))
    }
}

/**
 * Draws a static card with no state or click handling.
 */
@Composable
private fun InvoiceTypeCard() {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 13.dp),
        shape = shape,
        color = GrassColors.surfaceColor,
        content = { InvoiceTypeCardContent() },
    )
}

/**
 * The one invoice type offered, the electronic ordinary invoice, shown as chosen.
 */
@Composable
private fun InvoiceTypeCardContent() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 17.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("电子普通发票", modifier = Modifier.weight(1f), color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = GrassColors.themeColor)
    }
}

/**
 * Draws the header choice and the remarks grid in one surface. When split invoicing is available,
 * the surface keeps only its top corners rounded, and the mode strip below supplies the rounded
 * bottom, so the two read as one block.
 */
@Composable
private fun InvoiceHeaderSection(
    modifier: Modifier,
    activeVoucher: VoucherInfo?,
    passengers: List<InvoicePassengerInfo>,
    splitVouchers: Map<Long, VoucherInfo>,
    isSplitInvoice: Boolean,
    canUseSplitInvoice: Boolean,
    selectedRemarks: Set<Int>,
    onOpenVoucherSelect: (Long?) -> Unit,
    onRemoveSplitVoucher: (Long) -> Unit,
    onToggleRemark: (Int) -> Unit,
    onToggleSplitMode: () -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        val shape = if (canUseSplitInvoice) {
            RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
        } else {
            RoundedCornerShape(14.dp)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = GrassColors.surfaceColor,
        ) {
            Column(Modifier.padding(horizontal = 17.dp, vertical = 16.dp)) {
                // Split mode shows one row per passenger, each with the voucher found under its id
                // in splitVouchers. Otherwise a single row opens the sheet with a null passenger
                // id.
                if (isSplitInvoice) {
                    passengers.forEach { passenger ->
                        InvoiceSplitPassengerRow(
                            passenger = passenger,
                            selectedVoucher = splitVouchers[passenger.id],
                            onClick = { onOpenVoucherSelect(passenger.id) },
                            onRemove = { onRemoveSplitVoucher(passenger.id) },
                        )
                    }
                } else {
                    Row(modifier = Modifier.fillMaxWidth().clickable { onOpenVoucherSelect(null) }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            if (activeVoucher == null) {
                                Text("开票抬头", color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text("请选择", color = GrassColors.mutedTextColor, fontSize = 11.5.sp)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(activeVoucher.header, color = GrassColors.secondaryTextColor, fontSize = 14.sp)
                                    VoucherCategoryTag(activeVoucher.categoryText)
                                }
                                // The tax number line appears only when the voucher has a
                                // non-blank number.
                                if (activeVoucher.taxIdentificationNumber.isNotBlank()) {
                                    Text("纳税人识别号：${activeVoucher.taxIdentificationNumber}", color = GrassColors.secondaryTextColor, fontSize = 12.sp)
                                }
                            }
                        }
                        Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = GrassColors.mutedTextColor)
                    }
                }
                Text("发票备注", modifier = Modifier.padding(top = 18.dp), color = GrassColors.secondaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("您可向贵公司财务确认是否需要添加备注信息", modifier = Modifier.padding(top = 3.dp), color = GrassColors.mutedTextColor, fontSize = 11.5.sp)
                // Pairs each remark constant with its label. List order fixes where each chip sits
                // in the grid.
                val remarkOptions = listOf(
                    InvoiceRemarkOrderNo to "订单号",
                    InvoiceRemarkItineraryInfo to "行程信息",
                    InvoiceRemarkFlightNo to "航班号",
                    InvoiceRemarkPassenger to "乘机人",
                    InvoiceRemarkSeat to "舱位",
                )
                Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Five options chunked by three give rows of 3 and 2 chips.
                    remarkOptions.chunked(3).forEach { rowOptions ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            rowOptions.forEach { (id, text) ->
                                InvoiceRemarkChip(
                                    text = text,
                                    selected = id in selectedRemarks,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onToggleRemark(id) },
                                )
                            }
                            // Pads a short row with weighted spacers, so the second row gets one
                            // spacer and its two chips keep the same width as the chips above.
                            repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
        // Shows the strip only when split mode is usable. Its two texts flip with isSplitInvoice,
        // and tapping anywhere on it calls onToggleSplitMode.
        if (canUseSplitInvoice) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = GrassColors.successBackgroundColor,
                        shape = RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp),
                    )
                    .clickable(onClick = onToggleSplitMode)
                    .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (isSplitInvoice) "为所选订单的全部乘机人开票，使用同一发票抬头" else "支持每位乘客分别开发票",
                    modifier = Modifier.weight(1f),
                    color = GrassColors.mutedTextColor,
                    fontSize = 12.sp,
                )
                Text(if (isSplitInvoice) "统一开票 >" else "拆分开票 >", color = GrassColors.themeColor, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Tapping the whole row opens the sheet for this passenger. The small circle on the left opens the
 * sheet when no voucher is set and removes the assignment when one is. The amount line appears
 * only for assigned passengers, matching the passengers counted in amountYuan.
 */
@Composable
private fun InvoiceSplitPassengerRow(
    passenger: InvoicePassengerInfo,
    selectedVoucher: VoucherInfo?,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(21.dp).clickable { if (selectedVoucher == null) onClick() else onRemove() },
                contentAlignment = Alignment.Center,
            ) {
                if (selectedVoucher == null) {
                    Box(Modifier.size(15.dp).border(1.dp, GrassColors.mutedTextColor, CircleShape))
                } else {
                    Box(Modifier.size(17.dp).background(GrassColors.themeColor, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(12.dp), tint = GrassColors.onThemeColor)
                    }
                }
            }
            // A blank passenger name falls back to a generic label so the row is never empty.
            Text(passenger.name.ifBlank { "乘机人" }, modifier = Modifier.padding(start = 4.dp), color = GrassColors.primaryTextColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        if (selectedVoucher == null) {
            Text("选择发票抬头", modifier = Modifier.padding(start = 25.dp), color = GrassColors.mutedTextColor, fontSize = 11.5.sp)
        } else {
            Row(Modifier.padding(start = 25.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(selectedVoucher.header, color = GrassColors.secondaryTextColor, fontSize = 14.sp)
                VoucherCategoryTag(selectedVoucher.categoryText)
            }
            Text("金额:${invoiceYuanText(passenger.finalPriceYuan)}", modifier = Modifier.padding(start = 25.dp), color = GrassColors.mutedTextColor, fontSize = 11.5.sp)
        }
        Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(1.dp).background(GrassColors.lineColor.copy(alpha = 0.45f)))
    }
}

/**
 * Shows a voucher's category as a small outlined tag. The outer start padding separates it from
 * the header text before the border is drawn.
 */
@Composable
private fun VoucherCategoryTag(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 5.dp)
            .border(1.dp, GrassColors.themeColor.copy(alpha = 0.45f), RoundedCornerShape(3.dp))
            .padding(horizontal = 3.dp, vertical = 1.dp),
        color = GrassColors.themeColor,
        fontSize = 11.sp,
    )
}

/**
 * Clipping to the button shape before the background and clickable keeps both the fill and the
 * ripple inside the rounded shape.
 */
@Composable
private fun InvoiceRemarkChip(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(34.dp)
            .clip(GrassButtonDefaults.shape)
            .background(
                color = if (selected) GrassColors.themeLightColor else GrassColors.backgroundColor,
                shape = GrassButtonDefaults.shape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) GrassColors.themeColor else GrassColors.mutedTextColor,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Whole amounts print without decimals, so 80.0 gives "80", while 120.5 gives "120.50". Locale.US
 * keeps the decimal separator a dot on every device locale.
 */
internal fun invoiceYuanText(yuan: Double): String =
    if (yuan % 1.0 == 0.0) yuan.toLong().toString() else String.format(Locale.US, "%.2f", yuan)

/**
 * These remark ids are what the remark set stores and what invoiceRemarkSetSaver persists.
 * Renumbering them changes the meaning of any state restored later.
 */
private const val InvoiceRemarkOrderNo = 1
private const val InvoiceRemarkItineraryInfo = 2
private const val InvoiceRemarkFlightNo = 3
private const val InvoiceRemarkPassenger = 4
private const val InvoiceRemarkSeat = 5

/**
 * Flattens the map into alternating key and value entries, so {7→3, 8→9} becomes [7, 3, 8, 9].
 * Restore rebuilds the map two entries at a time, and a trailing unpaired element is dropped.
 */
private val splitVoucherIdsSaver: Saver<Map<Long, Long>, ArrayList<Long>> = Saver(
    save = { map ->
        ArrayList<Long>(map.size * 2).also { values ->
            map.forEach { (key, value) ->
                values.add(key)
                values.add(value)
            }
        }
    },
    restore = { values ->
        values.chunked(2)
            .mapNotNull { pair -> if (pair.size == 2) pair[0] to pair[1] else null }
            .toMap()
    },
)

/**
 * Saves the remark set as an ArrayList and rebuilds a set on restore. Element order has no effect
 * because the page only tests membership.
 */
private val invoiceRemarkSetSaver: Saver<Set<Int>, ArrayList<Int>> = Saver(
    save = { remarks -> ArrayList(remarks) },
    restore = { remarks -> remarks.toSet() },
)
