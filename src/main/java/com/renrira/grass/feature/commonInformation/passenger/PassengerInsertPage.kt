/*
 * Compose screens for entering a passenger's details and saving or deleting them through
 * CommonRepository. The public insert page hands off to PassengerFormPageV2. PassengerFormPage
 * seeds one remembered state holder per field from the given PassengerInfo and binds each one to a
 * form row that clips what the user types. Save hands all the holders to a CoroutineScope
 * extension that validates them, builds the saved PassengerInfo and calls savePassenger. In edit
 * mode a delete button opens a confirmation dialog that calls deletePassenger; success shows a
 * toast and pops the back stack, and an error shows the repository message and stays on the page.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.IdentificationInfo
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.feature.commonInformation.CommonBottomButton
import com.renrira.grass.feature.commonInformation.CommonChoiceRow
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.feature.commonInformation.CommonSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 新增出行人页面。
 */
@Composable
fun PassengerInsertPage(nav: NavController, repo: CommonRepository) {
    // Passes a default-constructed PassengerInfo and true to PassengerFormPageV2.
    PassengerFormPageV2(nav, repo, PassengerInfo(), true)
}

/**
 * Shows PassengerFormPage with insert = false, so the bottom bar offers delete as well as save,
 * and save passes false on to the repository.
 */
@Composable
private fun LegacyPassengerEditPage(
    controller: NavController,
    repository: CommonRepository,
    info: PassengerInfo,
) = PassengerFormPage(
        controller = controller,
        repository = repository,
        info = info,
        title = "编辑出行人",
        insert = false,
    )

@Composable
private fun PassengerFormPage(
    controller: NavController,
    repository: CommonRepository,
    info: PassengerInfo,
    title: String,
    insert: Boolean,
) {
    // remember has no key, so these holders take their values from info only on first composition;
    // a different info passed later does not reset the fields.
    val chineseName = remember { mutableStateOf(info.name) }
    val surName = remember { mutableStateOf(info.surName) }
    val givenNames = remember { mutableStateOf(info.givenNames) }
    val birthday = remember { mutableStateOf(info.birthday) }
    val sex = remember { mutableIntStateOf(info.sex) }
    val phone = remember { mutableStateOf(info.phone) }
    val email = remember { mutableStateOf(info.email) }
    val idCard = remember { mutableStateOf(info.idCard) }
    val passport = remember { mutableStateOf(info.passport) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    GrassPage(
        title = title,
        onBack = { controller.popBackStack() },
        bottomBar = {
            BottomActionBar {
                // Insert mode shows a single save button; edit mode splits the bar between delete
                // and save, each weighted 1f.
                if (insert) {
                    CommonBottomButton("保存", true, Modifier.weight(1f)) {
                        scope.save(info, repository, insert, controller, chineseName, surName, givenNames, idCard, passport, birthday, sex, phone, email)
                    }
                } else {
                    CommonBottomButton("删除", false, Modifier.weight(1f)) { showDeleteConfirm = true }
                    Spacer(Modifier.width(12.dp))
                    CommonBottomButton("保存", true, Modifier.weight(1f)) {
                        scope.save(info, repository, insert, controller, chineseName, surName, givenNames, idCard, passport, birthday, sex, phone, email)
                    }
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GrassPageTopSpacer()
            CommonSection {
                // take(60) truncates instead of rejecting, so a pasted 80-character name keeps
                // only its first 60 characters.
                CommonFormRow("中文姓名", chineseName.value, "如：张三") { chineseName.value = it.take(60) }
                CommonFormRow("姓", surName.value, "拼音姓，选填") { surName.value = it.take(60) }
                CommonFormRow("名", givenNames.value, "拼音名，选填") { givenNames.value = it.take(60) }
                // The limit of 10 is the length of yyyy-MM-dd, but the format itself is not
                // checked here or in save.
                CommonFormRow("生日", birthday.value, "yyyy-MM-dd") { birthday.value = it.take(10) }
                // The choice codes are 1 and 2, and the row starts on whatever code info.sex
                // holds.
                CommonChoiceRow("性别", listOf(1 to "男", 2 to "女"), sex.intValue) { sex.intValue = it }
            }
            Spacer(Modifier.height(15.dp))
            CommonSection {
                CommonFormRow("身份证", idCard.value, "请输入身份证号码") { idCard.value = it.take(30) }
                CommonFormRow("护照", passport.value, "请输入护照号码") { passport.value = it.take(30) }
            }
            Spacer(Modifier.height(15.dp))
            CommonSection {
                // Non-digits are removed before truncating, so "138-0013-8000" becomes
                // "13800138000", exactly 11 digits.
                CommonFormRow("手机号", phone.value, "选填") { phone.value = it.filter { char -> char.isDigit() }.take(11) }
                CommonFormRow("邮箱", email.value, "选填") { email.value = it.take(60) }
            }
            GrassPageBottomSpacer()
        }
    }

    // The dialog is composed after GrassPage, only while showDeleteConfirm is true, and the
    // confirm handler clears the flag before launching the delete.
    if (showDeleteConfirm) {
        GrassAskCenterPop(
            text = "确定删除该出行人？",
            rightText = "删除",
            onDismiss = { showDeleteConfirm = false },
            onConfirm = {
                showDeleteConfirm = false
                scope.launch {
                    // Deletes by info.id; on success the page is popped, and on error the user
                    // stays on the page with the message shown.
                    when (val result = repository.deletePassenger(info.id)) {
                        is CommonResult.Success -> {
                            ToastTopUtil.pop("删除成功", true)
                            controller.popBackStack()
                        }
                        is CommonResult.Error -> ToastTopUtil.pop(result.message, false, false, true)
                    }
                }
            },
        )
    }
}

/**
 * Runs validation and the repository call in a coroutine launched on the page scope, reading the
 * state holders' current values at launch time.
 */
private fun CoroutineScope.save(
    info: PassengerInfo,
    repository: CommonRepository,
    insert: Boolean,
    controller: NavController,
    chineseName: MutableState<String>,
    surName: MutableState<String>,
    givenNames: MutableState<String>,
    idCard: MutableState<String>,
    passport: MutableState<String>,
    birthday: MutableState<String>,
    sex: MutableIntState,
    phone: MutableState<String>,
    email: MutableState<String>,
) {
    launch {
        when {
            // A name passes if the Chinese name is filled in, or if both the surname and given
            // names are filled in; a blank Chinese name with surname "Zhang" and blank given names
            // is rejected.
            chineseName.value.isBlank() && (surName.value.isBlank() || givenNames.value.isBlank()) -> {
                ToastTopUtil.pop("请输入出行人姓名", false, true, false)
                return@launch
            }
            // At least one identification is required; the toast returns early before anything is
            // built or saved.
            idCard.value.isBlank() && passport.value.isBlank() -> {
                ToastTopUtil.pop("请至少填写一个证件", false, true, false)
                return@launch
            }
        }
        // Identification type 1 is built from the ID card field and type 2 from the passport
        // field, and blank fields are skipped, so the list holds zero to two entries; the checks
        // above ensure it is never empty here.
        val identifications = buildList {
            if (idCard.value.isNotBlank()) add(IdentificationInfo(1, idCard.value))
            if (passport.value.isNotBlank()) add(IdentificationInfo(2, passport.value))
        }
        // copy keeps id and any fields not listed, and replaces identifications with only the
        // entries built above.
        val saved = info.copy(
            name = chineseName.value,
            surName = surName.value,
            givenNames = givenNames.value,
            birthday = birthday.value,
            sex = sex.intValue,
            phone = phone.value,
            email = email.value,
            identifications = identifications,
        )
        // The insert flag is passed through unchanged, so the same save path serves both new and
        // edited passengers.
        when (val result = repository.savePassenger(saved, insert)) {
            is CommonResult.Success -> {
                ToastTopUtil.pop("保存成功", true)
                controller.popBackStack()
            }
            is CommonResult.Error -> ToastTopUtil.pop(result.message, false, false, true)
        }
    }
}
