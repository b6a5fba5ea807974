/*
 * Renders the invoice form's bottom bar: a row showing the invoice amount, and a full-width submit
 * button below it. The amount text comes from invoiceYuanText. A tap on the button passes every
 * value and state holder this function receives to submitInvoiceApply, inside a coroutine launched
 * on the given scope. The only state the function keeps itself is the remembered Job of the latest
 * submission, which blocks further submissions while that job is active.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.VoucherInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Declared on RowScope, so it can only be called from a Row's content; the Column it emits fills
 * the width that Row gives it.
 */
@Composable
internal fun RowScope.BottomActionBarContent(
    amountYuan          : Double,
    scope               : CoroutineScope,
    selectedVoucher     : VoucherInfo?,
    splitVouchers       : Map<Long, VoucherInfo>,
    repo                : CommonRepository,
    canInvoice          : CanInvoiceInfo,
    nav                 : NavController,
    emailState          : MutableState<String>,
    isSplitState        : MutableState<Boolean>,
    selectedVoucherIdState: MutableState<Long>,
    selectedRemarksState: MutableState<Set<Int>>,
    splitVoucherIdsState: MutableState<Map<Long, Long>>,
    vouchers            : List<VoucherInfo>
) {
    // Remembered across recompositions and null before the first tap. A completed or cancelled job
    // reports isActive as false, so the next tap after it launches a new submission.
    val submitJob = remember { mutableStateOf<Job?>(null) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start
    ) {
        // Bottom alignment makes the 15sp amount and the 12.5sp labels share a bottom edge, even
        // though their heights differ.
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment     = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("开票金额 ", color = GrassColors.primaryTextColor,
                fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            Text("¥", color = GrassColors.priceColor,
                fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            Text(invoiceYuanText(amountYuan), color = GrassColors.priceColor,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes up the leftover width, which keeps the label, currency
            // sign and amount packed at the start of the row.
            Spacer(Modifier.weight(1f))
        }

        // The clip comes before background and clickable, so the press indication drawn by
        // clickable stays inside the button shape instead of spreading to the full rectangle.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 17.dp)
                .height(50.dp)
                .clip(GrassButtonDefaults.shape)
                .background(GrassColors.themeColor, GrassButtonDefaults.shape)
                .clickable {
                    // A tap starts a coroutine in the caller's scope, unless a submission is still
                    // running, so the submission runs off the click handler and is cancelled along
                    // with that scope.
                    if (submitJob.value?.isActive == true) return@clickable
                    // The click handler runs on the main thread and launch returns at once, so
                    // this job is stored before any later tap can reach the isActive check above.
                    submitJob.value = scope.launch {
                        // The MutableState holders are passed instead of their values, so
                        // submitInvoiceApply reads whatever is current when the coroutine runs,
                        // not what was composed.
                        submitInvoiceApply(
                            selectedVoucher      = selectedVoucher,
                            splitVouchers        = splitVouchers,
                            repo                 = repo,
                            canInvoice           = canInvoice,
                            nav                  = nav,
                            emailState           = emailState,
                            isSplitState         = isSplitState,
                            selectedVoucherIdState = selectedVoucherIdState,
                            selectedRemarksState = selectedRemarksState,
                            splitVoucherIdsState = splitVoucherIdsState,
                            vouchers             = vouchers
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The label is the only child, and the Box's center alignment places it in the middle
            // of the 50dp button.
            Text("提交", color = GrassColors.onThemeColor,
                fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}
