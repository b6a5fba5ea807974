/*
 * Shows an edit form for one existing contact and keeps the edited name, phone, email and default
 * flag in remembered Compose state, seeded from the passed ContactInfo. The title bar's right
 * action calls save(). save() checks the fields locally, then launches repo.saveContact with a
 * copy of the contact that carries the edited fields. The delete action only opens a confirm
 * dialog; confirming launches repo.deleteContact. For both requests, Success shows a toast and
 * pops back, while Error shows the result's message and leaves the page open. Both requests run in
 * the composition's coroutine scope.
 */
package com.renrira.grass.feature.commonInformation.contacts

import android.util.Patterns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.feature.commonInformation.CommonDeleteAction
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.commonInformation.CommonHint
import com.renrira.grass.feature.commonInformation.CommonSection
import com.renrira.grass.feature.commonInformation.CommonSwitchRow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ContactsEditPage(nav: NavController, repo: CommonRepository, contact: ContactInfo) {
    val nameState = remember { mutableStateOf(contact.name) }
    val phoneState = remember { mutableStateOf(contact.phone) }
    val emailState = remember { mutableStateOf(contact.email) }
    val defaultContactsState = remember { mutableStateOf(contact.defaultContacts) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds the most recently launched save coroutine so that save() can tell whether one is still
    // running.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    fun save() {
        // A tap while a save is running is ignored.
        if (saveJob.value?.isActive == true) return
        if (nameState.value.isBlank()) {
            ToastTopUtil.pop("请输入姓名", isError = true)
            return
        }
        if (phoneState.value.isBlank()) {
            ToastTopUtil.pop("请输入手机号", isError = true)
            return
        }
        // The phone input filter keeps only digits and caps them at 11, so this check mostly
        // rejects short numbers, such as a 7-digit entry.
        if (phoneState.value.length != 11) {
            ToastTopUtil.pop("手机号格式错误", isError = true)
            return
        }
        // Email is optional: a blank value passes, and a non-blank one must fully match Android's
        // Patterns.EMAIL_ADDRESS.
        if (emailState.value.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(emailState.value)
                .matches()
        ) {
            ToastTopUtil.pop("邮箱格式错误", isError = true)
            return
        }
        // launch returns at once. The stored job stays active until saveContact returns, so taps
        // during that window hit the guard above.
        saveJob.value = scope.launch {
            when (
                val result =
                    repo.saveContact(
                        contact.copy(
                            name = nameState.value,
                            phone = phoneState.value,
                            email = emailState.value,
                            defaultContacts = defaultContactsState.value,
                        ),
                    )
            ) {
                is CommonResult.Success -> {
                    ToastTopUtil.pop("编辑成功", isSuccess = true)
                    // The page is left only on Success; on Error the user keeps the edits and can
                    // retry.
                    nav.popBackStack()
                }

                is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
            }
        }
    }
    GrassPage(
        "编辑联系人",
        { nav.popBackStack() },
        rightText = "保存",
        onRightClick = { save() },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            GrassPageFormTopSpacer()
            CommonSection {
                // Extra name characters beyond 60 are dropped without a message.
                CommonFormRow("姓名", nameState.value, "如：张三", onValueChange = { nameState.value = it.take(60) })
                // Non-digits are stripped before the cap. For example, pasting "+86 138-0013-8000"
                // gives 13 digits, which are cut to "86138001380".
                CommonFormRow("手机号", phoneState.value, "(+86)接收订单相关通知", KeyboardType.Phone, onValueChange = { inputValue ->
                    val filteredDigits = inputValue.filter(Char::isDigit)
                    phoneState.value = filteredDigits.take(11)
                })
                // Input is cut to 60 characters, and the toast fires only when the raw input was
                // longer. For example, pasting 65 characters keeps the first 60 and warns.
                CommonFormRow("邮箱", emailState.value, "接收订单相关通知，选填", KeyboardType.Email, onValueChange = { inputValue ->
                    emailState.value = inputValue.take(60)
                    if (inputValue.length > 60) {
                        ToastTopUtil.pop("邮箱地址最多60个字符", isError = true)
                    }
                })
            }
            Spacer(modifier = Modifier.height(15.dp))
            CommonSection {
                CommonSwitchRow("设置为默认联系人", defaultContactsState.value, onCheckedChange = { defaultContactsState.value = it })
            }
            Spacer(modifier = Modifier.height(15.dp))
            CommonHint("您填写的联系人信息将用于平台各业务预定流程中，作为订单可选的联系方式，设置的默认联系人信息会在预定过程中优先展示")
            CommonDeleteAction(onClick = { showDeleteConfirmState.value = true })
            GrassPageBottomSpacer()
        }
    }
    // The dialog is composed after GrassPage and shows while the flag is true; both dismiss and
    // confirm clear it.
    if (showDeleteConfirmState.value) {
        GrassAskCenterPop(
            text = "确定删除该联系人？",
            rightText = "删除",
            onDismiss = { showDeleteConfirmState.value = false },
            onConfirm = {
                showDeleteConfirmState.value = false
                scope.launch {
                    // This deletes the contact as it was passed in, not the edited field values.
                    when (val result = repo.deleteContact(contact)) {
                        is CommonResult.Success -> {
                            ToastTopUtil.pop("删除成功", isSuccess = true)
                            nav.popBackStack()
                        }

                        is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                    }
                }
            },
        )
    }
}
