/*
 * Builds the add and edit form for a reimbursement voucher header: a three-tab category selector,
 * a tax number row with a help icon, and a page that owns every field state, checks the fields on
 * save and hands an edited copy of the initial record to the repository. Field states are created
 * once in the page and passed as state objects into the section composables, so the page's checks
 * read whatever those sections last wrote. A non-null explanation value shows a bottom sheet until
 * it is dismissed, and delete goes through a confirmation dialog. A successful save or delete pops
 * the back stack.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.feature.commonInformation.CommonDeleteAction
import com.renrira.grass.feature.commonInformation.CommonSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Draws three tabs whose category numbers come from list position plus one, so the first tab is 1
 * and the last is 3. A tab is styled active only when selected equals its number, so a value
 * outside 1..3 leaves every tab inactive. Tapping a tab only reports its number through
 * onCategory; the caller owns the state and must pass the new value back as selected.
 */
@Composable
internal fun VoucherCategoryTabs(
    selected: Int,
    onCategory: (Int) -> Unit,
) {
    Row(modifier = Modifier.width(280.dp), horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf("企业", "非企业性单位", "个人").forEachIndexed { index, title ->
            val category = index + 1
            val active = selected == category
            Column(
                modifier = Modifier.clickable { onCategory(category) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = if (active) GrassColors.themeDarkColor else GrassColors.formLabelColor, fontSize = 14.sp, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal)
                // The underline is drawn for every tab and is only transparent when inactive, so
                // switching tabs changes colours but not the height or layout of the row.
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .width(28.dp)
                        .height(1.5.dp)
                        .background(if (active) GrassColors.themeColor else GrassColors.transparentColor),
                )
            }
        }
    }
}

/**
 * A stateless row: number is shown as given and every keystroke goes to onChange, so the caller
 * must store the new text and pass it back or the field will not change. The label column has a
 * fixed width and the text field takes the rest through weight. The help icon scales to 1.2 while
 * pressed and calls onHelp.
 */
@Composable
internal fun TaxNumberRow(number: String, placeholder: String, onHelp: () -> Unit, onChange: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().height(55.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.width(77.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("税号", color = GrassColors.formLabelColor, fontSize = 15.sp)
            Icon(
                imageVector = Icons.Rounded.HelpOutline,
                contentDescription = "纳税人识别号说明",
                tint = GrassColors.mutedIconColor,
                modifier = Modifier
                    .padding(start = 3.dp)
                    .grassPressScaleClickable(onClick = onHelp, pressedScale = 1.2f)
            )
        }
        BasicTextField(
            value = number,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = GrassColors.secondaryTextColor, fontSize = 15.sp),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // isBlank means whitespace-only input also shows the placeholder, drawn in the
                    // same box underneath the inner field.
                    if (number.isBlank()) Text(placeholder, color = GrassColors.placeholderTextColor, fontSize = 15.sp)
                    inner()
                }
            },
        )
    }
}

/**
 * Form page for adding or, when isEdit is true, editing a voucher header. isEdit decides the
 * title, the success message and whether the delete action appears. Saving and deleting both run
 * on a coroutine scope that is tied to this composition. Either one leaves the page only on a
 * Success result.
 */
@Composable
fun VoucherFormPageV2(nav: androidx.navigation.NavController, repo: CommonRepository, initial: VoucherInfo, isEdit: Boolean) {
    // An out-of-range stored category is clamped onto the nearest tab, e.g. 0 becomes 1 and 5
    // becomes 3, so exactly one tab is always active and the checks in save() see a known value.
    // The sections below write the same states, so each is held as an object and read through a
    // delegate here.
    val categoryState = remember { mutableIntStateOf(initial.category.coerceIn(1, 3)) }
    var category by categoryState
    val headerState = remember { mutableStateOf(initial.header) }
    var header by headerState
    val taxNoState = remember { mutableStateOf(initial.taxIdentificationNumber) }
    var taxNo by taxNoState
    val vatState = remember { mutableStateOf(initial.valueAddedTax) }
    var vat by vatState
    val addressState = remember { mutableStateOf(initial.address) }
    var address by addressState
    val phoneState = remember { mutableStateOf(initial.phone) }
    var phone by phoneState
    val bankState = remember { mutableStateOf(initial.openingBank) }
    var bank by bankState
    val accountState = remember { mutableStateOf(initial.bankAccount) }
    var account by accountState
    val explanationState = remember { mutableStateOf<VoucherExplanation?>(null) }
    var explanation by explanationState
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Holds the last save coroutine so that save() can ignore taps while it is still active.
    var saveJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // The checks run in order and only the first failing one shows its toast. For example, with
    // category 2, VAT on, a header filled in and the address blank, the address message appears
    // and the tax number is not required. Category 3 skips all of the VAT checks even if vat is
    // still true from an earlier tab.
    fun save() {
        when {
            // A tap while a save is running is ignored.
            saveJob?.isActive == true -> Unit
            header.isBlank() -> ToastTopUtil.pop("请输入抬头", err = true)
            category == 1 && taxNo.isBlank() -> ToastTopUtil.pop("请输入税号", err = true)
            category != 3 && vat && address.isBlank() -> ToastTopUtil.pop("请输入公司地址", err = true)
            category != 3 && vat && phone.isBlank() -> ToastTopUtil.pop("请输入公司电话", err = true)
            category != 3 && vat && bank.isBlank() -> ToastTopUtil.pop("请输入银行名称", err = true)
            category != 3 && vat && account.isBlank() -> ToastTopUtil.pop("请输入银行账号", err = true)
            else -> saveJob = scope.launch {
                // copy keeps every field of initial that is not listed here. vat is saved as it
                // stands, including for category 3.
                when (val result = repo.saveVoucher(initial.copy(category = category, header = header, taxIdentificationNumber = taxNo, valueAddedTax = vat, address = address, phone = phone, openingBank = bank, bankAccount = account))) {
                    is CommonResult.Success -> { ToastTopUtil.pop(if (isEdit) "编辑成功" else "添加成功", yes = true); nav.popBackStack() }
                    is CommonResult.Error -> ToastTopUtil.pop(result.message, warn = true)
                }
            }
        }
    }
    // The right-hand text button runs the same save() as above. Back pops the page without saving
    // anything.
    GrassPage(if (isEdit) "编辑报销凭证抬头" else "新增报销凭证抬头", onBack = { nav.popBackStack() }, rightText = "保存", onRightClick = ::save) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            GrassPageFormTopSpacer()
            CommonSection { VoucherFormPageV2Content(explanationState, categoryState, vatState, header = headerState, number = taxNoState) }
            // The invoice section and the notice exist only for categories 1 and 2. The notice
            // also needs vat to be true, so turning VAT off in the section removes it on the next
            // recomposition.
            if (category != 3) {
                Spacer(Modifier.height(15.dp))
                CommonSection { VoucherFormInvoiceContent(vatState, addressState, phoneState, bankState, accountState)() }
                if (vat) {
                    Text("为帮助您开具增值税专用发票，请您填写上述信息，并承诺向我们提供上述信息已取得填写单位的同意，否则无法为您开具专票", modifier = Modifier.padding(horizontal = 15.dp, vertical = 15.dp), color = GrassColors.placeholderTextColor, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            // Only in edit mode; tapping the action just opens the confirmation dialog below.
            if (isEdit) CommonDeleteAction { showDeleteConfirm = true }
            GrassPageBottomSpacer()
        }
    }
    // The sheet is drawn outside the page content whenever explanation is set. Its dismiss
    // callback clears the value, which removes the sheet.
    explanation?.let { VoucherExplanationSheet(it) { explanation = null } }
    if (showDeleteConfirm) {
        // Dismissing only hides the dialog. Confirming hides it and then starts the repository
        // delete for the initial record.
        GrassAskCenterPop(
            text = "确定删除该抬头？",
            rightText = "删除",
            onDismiss = { showDeleteConfirm = false },
            onConfirm = {
                showDeleteConfirm = false
                scope.launch {
                    when (val result = repo.deleteVoucher(initial)) {
                        // Only a Success result leaves the page. An error keeps it open and shows
                        // its message; the confirm dialog is already closed.
                        is CommonResult.Success -> nav.popBackStack()
                        is CommonResult.Error -> ToastTopUtil.pop(result.message, warn = true)
                    }
                }
            },
        )
    }
}

/**
 * Chooses the title and body from type: Category shows the two category notes, and any other value
 * shows the tax number notes. The bottom button and the sheet's own dismiss request both call the
 * same onDismiss, so the caller decides how the sheet is closed.
 */
@Composable
private fun VoucherExplanationSheet(type: VoucherExplanation, onDismiss: () -> Unit) {
    GrassModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 18.dp)) {
            Text(
                if (type == VoucherExplanation.Category) "类型说明" else "纳税人识别号",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = GrassColors.secondaryTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (type == VoucherExplanation.Category) {
                Text("企业", Modifier.fillMaxWidth().padding(top = 20.dp), color = GrassColors.secondaryTextColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("在境内注册的企业，必须填写税号；若为境外注册企业，无税号，请在“个人”中填写", Modifier.fillMaxWidth().padding(top = 5.dp), color = GrassColors.mutedTextColor, fontSize = 12.5.sp, lineHeight = 18.sp)
                Text("非企业性单位", Modifier.fillMaxWidth().padding(top = 16.dp), color = GrassColors.secondaryTextColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("如有税号，请务必填写", Modifier.fillMaxWidth().padding(top = 5.dp), color = GrassColors.mutedTextColor, fontSize = 12.5.sp, lineHeight = 18.sp)
            } else {
                Text("纳税人识别号是税务登记证上唯一识别企业的税号，由15-20位字符组成", Modifier.fillMaxWidth().padding(top = 20.dp), color = GrassColors.mutedTextColor, fontSize = 12.5.sp, lineHeight = 18.sp)
                Text("按照国家税务总局公告，自2017年7月1日起，企业索取的增值税普通发票需填写纳税人识别号，不符合规定的发票，不得作为合法税收凭证", Modifier.fillMaxWidth().padding(top = 14.dp), color = GrassColors.mutedTextColor, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
            GrassBottomButton("知道了", onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 22.dp))
        }
    }
}
