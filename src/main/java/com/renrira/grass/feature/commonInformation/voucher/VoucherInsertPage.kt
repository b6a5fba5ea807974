/*
 * Builds voucher form screens in Compose. The public entry points forward to form or list
 * composables, and VoucherFormPage keeps each field of a VoucherInfo in remembered state that the
 * form rows edit with length caps. Saving runs in a coroutine from the composition scope: it
 * validates, writes a copy of the original item through the repository, and pops the back stack on
 * success, or shows the repository's error message in a toast. In edit mode, a delete button opens
 * a confirmation dialog that removes the original item the same way.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.feature.commonInformation.CommonBottomButton
import com.renrira.grass.feature.commonInformation.CommonChoiceRow
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.commonInformation.CommonSection

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Insert starts from a default VoucherInfo, with the edit flag off.
 */
@Composable
fun VoucherInsertPage(nav: NavController, repo: CommonRepository) = VoucherFormPageV2(nav, repo, VoucherInfo(), false)

/**
 * Edit mode reuses the same form, seeded from an existing item, which adds the delete button.
 */
@Composable
private fun LegacyVoucherEditPage(nav: NavController, repo: CommonRepository, item: VoucherInfo) =
    VoucherFormPage(nav, repo, item, "编辑报销凭证", true)

@Composable
fun VoucherSelectPage(nav: NavController, repo: CommonRepository) = VoucherListPage(nav, repo, false)

@Composable
private fun VoucherFormPage(
    nav: NavController,
    repo: CommonRepository,
    item: VoucherInfo,
    title: String,
    isEdit: Boolean
) {
    // remember has no key, so every field is seeded from item only on first composition; if a
    // different item is passed later, the old values stay.
    var category by remember { mutableIntStateOf(item.category) }
    var header by remember { mutableStateOf(item.header) }
    var taxNo by remember { mutableStateOf(item.taxIdentificationNumber) }
    var address by remember { mutableStateOf(item.address) }
    var phone by remember { mutableStateOf(item.phone) }
    var bank by remember { mutableStateOf(item.openingBank) }
    var bankAccount by remember { mutableStateOf(item.bankAccount) }
    var email by remember { mutableStateOf(item.email) }
    var showDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The job is kept in state so that the guard in save() still works across recompositions;
    // after it finishes it stays set but is no longer active.
    var saveJob by remember { mutableStateOf<Job?>(null) }

    // Validates the current form values inside the coroutine, then saves and leaves the page on success
    fun save() {
        // A tap while a save is running is ignored.
        if (saveJob?.isActive == true) return
        saveJob = scope.launch {
            if (header.isBlank()) {
                ToastTopUtil.pop("请输入发票抬头", false, true)
                return@launch
            }
            // A tax number is needed for every category except 1: category 2 or 3 with a blank
            // number stops here, while category 1 may leave it blank.
            if (category != 1 && taxNo.isBlank()) {
                ToastTopUtil.pop("请输入纳税人识别号", false, true)
                return@launch
            }
            // Only the presence of "@" is checked, so "a@" passes; a blank email skips the check
            // entirely.
            if (email.isNotBlank() && !email.contains("@")) {
                ToastTopUtil.pop("邮箱格式错误", false, true)
                return@launch
            }
            // copy() changes only the edited fields, so any other VoucherInfo fields keep item's
            // values and tie the save to that record.
            when (val res = repo.saveVoucher(item.copy(category = category, header = header, taxIdentificationNumber = taxNo, address = address, phone = phone, openingBank = bank, bankAccount = bankAccount, email = email))) {
                is CommonResult.Success -> {
                    ToastTopUtil.pop("保存成功", true)
                    // The page closes only on success; on error it stays open and the user's edits
                    // are kept.
                    nav.popBackStack()
                }
                is CommonResult.Error -> ToastTopUtil.pop(res.message, false, isError = true)
            }
        }
    }

    GrassPage(
        title = title,
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBar {
                // In edit mode, delete and save share the bar equally with weight 1f each; insert
                // mode shows only save.
                if (isEdit) {
                    CommonBottomButton("删除", false, Modifier.weight(1f)) { showDelete = true }
                    Spacer(Modifier.width(12.dp))
                    CommonBottomButton("保存", true, Modifier.weight(1f)) {
                        save()
                    }
                } else {
                    CommonBottomButton("保存", true, Modifier.weight(1f)) {
                        save()
                    }
                }
            }
        }
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
            GrassPageFormTopSpacer()
            CommonSection {
                // The choice keys 1 to 3 are the category values tested before saving.
                CommonChoiceRow("类型", listOf(1 to "个人", 2 to "企业", 3 to "非企业"), category) { category = it }
                // Each row truncates silently, so pasting 100 characters into this field keeps the
                // first 80.
                CommonFormRow("抬头", header, "请输入发票抬头") { header = it.take(80) }
                CommonFormRow("税号", taxNo, "企业/单位必填") { taxNo = it.take(40) }
            }
            Spacer(Modifier.height(15.dp))
            CommonSection {
                CommonFormRow("公司地址", address, "选填") { address = it.take(100) }
                CommonFormRow("公司电话", phone, "选填") { phone = it.take(30) }
                CommonFormRow("开户银行", bank, "选填") { bank = it.take(80) }
                CommonFormRow("银行账号", bankAccount, "选填") { bankAccount = it.take(50) }
                CommonFormRow("邮箱", email, "接收电子发票") { email = it.take(60) }
            }
            GrassPageBottomSpacer()
        }
    }
    // The dialog is composed after the page, so it draws above it while showDelete is true.
    if (showDelete) {
        GrassAskCenterPop("确定删除该抬头？", "删除", onDismiss = { showDelete = false }) {
            // The flag is cleared before the request starts, so the dialog closes at once,
            // whatever the result.
            showDelete = false
            scope.launch {
                // The item as passed in is deleted, not a copy holding the unsaved edits.
                when (val res = repo.deleteVoucher(item)) {
                    is CommonResult.Success -> {
                        ToastTopUtil.pop("删除成功", true)
                        nav.popBackStack()
                    }
                    is CommonResult.Error -> ToastTopUtil.pop(res.message, false, isError = true)
                }
            }
        }
    }
}
