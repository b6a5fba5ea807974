/*
 * Renders the voucher-picking sheet as a column of fixed height holding one scrolling list: a
 * spacer, an intro card, an insert button, an empty-state card when there are no vouchers, then
 * one surface per voucher. All selection state sits in caller-owned MutableState holders. A
 * non-null selectingPassengerId switches both the highlight and the tap handler into per-passenger
 * mode, so taps write to splitVoucherIds instead of selectedVoucherId. The highlight reads
 * splitVouchers and selectedVoucher, which are plain values passed in, so a new pick only shows
 * once the caller rebuilds those from the ids.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.VoucherInfo

/**
 * 选券底部弹窗内容：顶部说明、操作入口以及可开票券列表。
 * 正在为某位乘客选券时，高亮该乘客已选的券，否则高亮整单所选的券。
 */
@Composable
internal fun BoxScope.InvoiceApplyBottomSheetContent(
    sheetHeight: androidx.compose.ui.unit.Dp,
    vouchers: List<VoucherInfo>,
    nav: NavController,
    showVoucherSelect: MutableState<Boolean>,
    reopenVoucherSelectOnResume: MutableState<Boolean>,
    selectedVoucher: VoucherInfo?,
    selectedVoucherId: MutableState<Long>,
    selectingPassengerId: MutableState<Long?>,
    splitVouchers: Map<Long, VoucherInfo>,
    splitVoucherIds: MutableState<Map<Long, Long>>,
) {
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .height(sheetHeight)
            .padding(horizontal = 22.dp)
    ) {
        // weight(1f) gives the list whatever height the sheetHeight column has left, so the list
        // scrolls inside the sheet rather than growing it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The sheet's header is drawn over the list, so the list starts below it.
            item(content = InvoiceApplyPageSpacerItem)
            item { VoucherSelectIntroCard() }
            item {
                InsertVoucherButton(
                    nav = nav,
                    showVoucherSelect = showVoucherSelect,
                    reopenVoucherSelectOnResume = reopenVoucherSelectOnResume,
                )
            }
            // The empty-state card is the only extra item here; with an empty list, the items call
            // below adds nothing.
            if (vouchers.isEmpty()) {
                item {
                    InvoiceSectionCard(title = "可开票券") {
                        InvoiceApplyPageEmptyText()
                    }
                }
            }
            // Keys must be unique, so two vouchers sharing an id would make the lazy list throw.
            items(vouchers, key = { it.id }) { voucher ->
                val currentPid = selectingPassengerId.value
                // A passenger with no pick of their own falls back to the whole-order voucher:
                // with splitVouchers {5→A}, passenger 7 sees selectedVoucher highlighted, and
                // passenger 5 sees A.
                val selectedForDisplay = currentPid?.let { splitVouchers[it] } ?: selectedVoucher
                val isSelectedEntireDisplay = selectedForDisplay?.id == voucher.id

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)),
                    shape = RoundedCornerShape(12.dp),
                    color = if (isSelectedEntireDisplay) GrassColors.themeLightColor else GrassColors.surfaceColor,
                ) {
                    // Partial selection is offered only while a passenger is being served.
                    com.renrira.grass.feature.invoice.components.InvoiceVoucherContent(
                        voucher = voucher,
                        showPartialSelection = selectingPassengerId.value != null,
                        onSelectEntire = {
                            val passengerId = selectingPassengerId.value
                            if (passengerId != null) {
                                // Adding the pair replaces any earlier pick for that passenger, so
                                // {3→10} plus (3 to 12) gives {3→12}. Assigning a new map, rather
                                // than mutating the old one, is what lets the state change trigger
                                // recomposition.
                                splitVoucherIds.value = splitVoucherIds.value + (passengerId to voucher.id)
                            } else {
                                // A whole-order pick closes the sheet. Per-passenger picks
                                // never do.
                                selectedVoucherId.value = voucher.id
                                showVoucherSelect.value = false
                                // The flag is cleared before navigating, so this navigation to the
                                // apply route happens once each time the flag is set.
                                if (reopenVoucherSelectOnResume.value) {
                                    reopenVoucherSelectOnResume.value = false
                                    nav.navigate(InvoiceRoutes.APPLY)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
