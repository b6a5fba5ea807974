/*
 * Renders a form for adding a contact and saves it through the repository. The name, phone and
 * email fields write into remembered Compose state, and input limits are applied as the user
 * types. The title bar's right action validates that state and only then launches a coroutine that
 * builds a ContactInfo and calls saveContact. It keeps the coroutine's Job so that taps arriving
 * while a save runs are ignored. A success result pops back to the previous screen, while an error
 * result shows its message and leaves the form open.
 */
package com.renrira.grass.feature.commonInformation.contacts

import android.util.Patterns

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.commonInformation.CommonHint
import com.renrira.grass.feature.commonInformation.CommonSection
import com.renrira.grass.feature.commonInformation.CommonSwitchRow

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ContactsInsertPage(nav: NavController, commonRepo: CommonRepository) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Held as a MutableState object rather than through a delegate, so reads and the switch
    // callback go through .value.
    val defaultContacts = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Tracks the running save so saveEvent can tell whether one is still in flight; it is null
    // before the first tap.
    var saveJob by remember { mutableStateOf<Job?>(null) }

    val head = "新增联系人"

    // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
    val backEvent = {
        nav.popBackStack()
        Unit
    }

    // Checks run in order and only the first failing one shows its error toast; nothing is saved
    // in those branches.
    val saveEvent = {
        when {
            // A tap while a save is running is ignored.
            saveJob?.isActive == true -> Unit

            name.isBlank() -> {
                ToastTopUtil.pop("请输入联系人姓名", isError = true);Unit
            }

            phone.isBlank() -> {
                ToastTopUtil.pop("请输入联系人手机号", isError = true);Unit
            }

            // Input is already cut to 11 digits, so this only catches numbers that are too short,
            // such as a 10-digit entry.
            phone.length != 11 -> {
                ToastTopUtil.pop("手机号格式错误", isError = true);Unit
            }

            // Email is optional: a blank value skips the pattern check and is saved as entered.
            email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email)
                .matches() -> {
                ToastTopUtil.pop("邮箱格式错误", isError = true);Unit
            }

            else -> {
                // The ContactInfo is built inside the coroutine from the state values current at
                // launch.
                saveJob = scope.launch {
                    val info = ContactInfo(
                        name = name,
                        phone = phone,
                        email = email,
                        defaultContacts = defaultContacts.value
                    )
                    when (val result = commonRepo.saveContact(info)) {
                        is CommonResult.Success -> {
                            ToastTopUtil.pop("添加成功", isSuccess = true)
                            nav.popBackStack()
                        }

                        is CommonResult.Error -> {
                            // The form stays open, and once this job ends the next tap can retry.
                            ToastTopUtil.pop(result.message, isError = true)
                        }
                    }
                }
            }
        }
        Unit
    }

    GrassPage(title = head, onBack = backEvent, rightText = "保存", onRightClick = saveEvent) {
        // Single full-width scroll column.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Form top gap
            GrassPageFormTopSpacer()

            // Section 1 — Basic info
            CommonSection {
                // The name is silently cut to 60 characters.
                CommonFormRow(
                    label = "姓名",
                    value = name,
                    placeholder = "如：张三",
                    onValueChange = { name = it.take(60) },
                )
                // Non-digits are dropped and the result is capped at 11 characters, so pasting
                // "138-0013-8000" keeps "13800138000".
                CommonFormRow(
                    label = "手机号",
                    value = phone,
                    placeholder = "(+86)接收订单相关通知",
                    keyboardType = KeyboardType.Phone,
                    onValueChange = { raw -> phone = raw.filter(Char::isDigit).take(11) },
                )
                // The stored email is capped at 60 characters, and the error toast fires only when
                // the incoming text was longer than that.
                CommonFormRow(
                    label = "邮箱地址",
                    value = email,
                    placeholder = "接收订单相关通知，选填",
                    keyboardType = KeyboardType.Email,
                    onValueChange = {
                        email = it.take(60)
                        if (it.length > 60) ToastTopUtil.pop("邮箱地址最多60个字符", isError = true)
                    },
                )
            }

            // Section gap
            Spacer(Modifier.height(15.dp))
            // Section 2 — Default contact switch
            CommonSection {
                // Flipping the switch only updates state, which is read when a save launches.
                CommonSwitchRow(
                    label = "设置为默认联系人",
                    checked = defaultContacts.value,
                    onCheckedChange = { defaultContacts.value = it },
                )
            }

            Spacer(Modifier.height(15.dp))
            // Helper hint below the switch cell
            CommonHint(text = "您填写的联系人信息将用于平台各业务预定流程中，作为订单可选的联系方式，设置的默认联系人信息会在预定过程中优先展示")

            GrassPageBottomSpacer()
        }
    }
}
