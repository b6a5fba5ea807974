/*
 * Builds the Compose screen for adding or editing a travelling passenger: names, identity
 * documents, birthday, sex, phone, email and consent. PassengerFormPageV2 holds every field as
 * remembered state and passes values and callbacks down to the row composables. Certificate
 * numbers are typed only through an in-page custom keyboard, driven by activeCertificateIndex. On
 * save, validate runs its checks in order and shows a toast for the first failure. Only then does
 * save copy the drafts into a PassengerInfo and launch repo.savePassenger. Delete and save both
 * pop the back stack on success.
 */
package com.renrira.grass.feature.commonInformation.passenger

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.R
import com.renrira.grass.core.design.GrassAskCenterPop
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassDatePickerSheet
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageFormTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.design.grassDismissCustomKeyboardOnBlankTap
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.IdentificationInfo
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.common.chineseIdBirthdayMatches
import com.renrira.grass.feature.commonInformation.CommonCheckCircle
import com.renrira.grass.feature.commonInformation.CommonDeleteAction
import com.renrira.grass.feature.commonInformation.CommonSection
import com.renrira.grass.feature.commonInformation.CommonSectionLabel
import com.renrira.grass.feature.commonInformation.CommonValueRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun PassengerFormPageV2(
    nav: NavController,
    repo: CommonRepository,
    initial: PassengerInfo,
    insert: Boolean
) {
    val name = remember { mutableStateOf(initial.name) }
    val surName = remember { mutableStateOf(initial.surName) }
    val givenNames = remember { mutableStateOf(initial.givenNames) }
    // dateOnly drops any time or zone suffix, so the birthday row and the date picker see a plain
    // date part.
    val birthday = remember { mutableStateOf(initial.birthday.dateOnly()) }
    val sex = remember { mutableIntStateOf(initial.sex) }
    val phone = remember { mutableStateOf(initial.phone) }
    val email = remember { mutableStateOf(initial.email) }
    val agreed = remember { mutableStateOf(true) }
    // Keyed on initial.id, so this list is rebuilt if a different passenger id arrives, while the
    // unkeyed fields above keep their values. A new passenger with no identifications starts with
    // one draft built from IdentificationInfo(1). An edited passenger with none starts empty.
    val certificates = remember(initial.id) {
        mutableStateListOf<IdentificationDraft>().apply {
            addAll(
                initial.identifications
                    .ifEmpty { if (insert) listOf(IdentificationInfo(1)) else emptyList() }
                    .map { IdentificationDraft(it.category, it.idCard, it.expirationDate.dateOnly(), it.id) }
            )
        }
    }
    val showTypePicker = remember { mutableStateOf(false) }
    // The first value is the certificate index and the second says whether the birthday is the
    // target. null means the date sheet is hidden, and the birthday uses index -1.
    val dateTarget = remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Holds the running save coroutine so onRightClick can ignore repeat taps. save returns null
    // when validation fails, which leaves the button usable again.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    val scroll = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // Index of the certificate whose number the custom keyboard edits. null hides the keyboard,
    // and it also tells each IdentificationEditor whether it is the active one.
    val activeCertificateIndex = remember { mutableStateOf<Int?>(null) }
    // Category used to pick the keyboard layout. It is set together with the index in
    // showCertificateKeyboard.
    val keyboardCategory = remember { mutableIntStateOf(1) }

    // Local wrappers that bind the screen's own state to the top-level helpers, so callbacks stay
    // short.
    fun showCertificateKeyboard(index: Int, category: Int) =
        showCertificateKeyboard(keyboardCategory, activeCertificateIndex, index, category)

    fun dismissCertificateKeyboard(clearFocus: Boolean = true) =
        dismissCertificateKeyboard(focusManager, activeCertificateIndex, clearFocus)
    // Enabled only while the custom keyboard is shown, so the first back press closes the keyboard
    // instead of leaving the page.
    BackHandler(activeCertificateIndex.value != null) { dismissCertificateKeyboard() }

    GrassPage(
        title = if (insert) "新增出行人信息" else "编辑出行人信息",
        onBack = { nav.popBackStack() },
        rightText = "保存",
        // A tap while a save is running is ignored.
        onRightClick = { if (saveJob.value?.isActive != true) saveJob.value = save(initial, certificates, scope, agreed, name, surName, givenNames, email, birthday, sex, phone, repo, insert, nav) },
    ) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.weight(1f)
                    .verticalScroll(scroll)
                    .grassDismissCustomKeyboardOnBlankTap { dismissCertificateKeyboard() }
            ) {
                GrassPageFormTopSpacer()
                CommonSectionLabel("姓名")
                CommonSection {
                    // Text fields pass false so the custom keyboard closes without clearing focus;
                    // clearing it would take focus away from the field that just gained it.
                    BilingualField("姓名", "(请以证件上诉名为准)", name.value, "请输入", { dismissCertificateKeyboard(false) }) { name.value = it }
                    BilingualField("英文姓", "Surname", surName.value, "请输入", { dismissCertificateKeyboard(false) }) { surName.value = it }
                    BilingualField("英文名", "Given names", givenNames.value, "请输入", { dismissCertificateKeyboard(false) }) { givenNames.value = it }
                }
                CommonSectionLabel("证件")
                CommonSection {
                    // Each callback reads certificates[index] when it runs, not when it was built.
                    // Delete dismisses the keyboard first so the active index cannot point at an
                    // item shifted by removeAt.
                    repeat(certificates.size) { index ->
                        IdentificationEditor(
                            certificates[index],
                            index == activeCertificateIndex.value,
                            { showCertificateKeyboard(index, certificates[index].category) },
                            { dismissCertificateKeyboard(); dateTarget.value = index to false },
                        ) { dismissCertificateKeyboard(); certificates.removeAt(index) }
                    }
                    CommonValueRow("添加证件", "") {
                        dismissCertificateKeyboard()
                        // Opens the category sheet. Which entries it can add is decided there.
                        showTypePicker.value = true
                    }
                }
                CommonSectionLabel("其他信息")
                CommonSection {
                    CommonValueRow("生日", birthday.value, "请选择") {
                        dismissCertificateKeyboard()
                        // Index -1 with true marks the birthday as the date sheet's target.
                        dateTarget.value = -1 to true
                    }
                    SexRow(sex.intValue) { dismissCertificateKeyboard(); sex.intValue = it }
                    InternationalPhoneRow(phone.value, { dismissCertificateKeyboard(false) }) { phone.value = it }
                    BilingualField("邮箱", "(选填)", email.value, "请输入", { dismissCertificateKeyboard(false) }) { email.value = it }
                }
                Agreement(agreed.value) { dismissCertificateKeyboard(); agreed.value = it }
                if (!insert) CommonDeleteAction { dismissCertificateKeyboard(); showDeleteConfirm.value = true }
                GrassPageBottomSpacer(180.dp)
            }
            // Sits below the weighted scroll column, so showing the keyboard shrinks the form's
            // viewport instead of covering it.
            AnimatedVisibility(
                visible = activeCertificateIndex.value != null,
                enter = expandVertically(tween(260), expandFrom = Alignment.Bottom) + fadeIn(tween(180)),
                exit = shrinkVertically(tween(240), shrinkTowards = Alignment.Bottom) + fadeOut(tween(180)),
            ) {
                // Custom keyboard that edits the number of the active certificate
                CertificateNumberKeyboard(
                    type = CertificateKeyboardType.fromCategory(keyboardCategory.intValue),
                    onCharacter = { key ->
                        activeCertificateIndex.value?.let { index ->
                            certificates.getOrNull(index)?.let {
                                // The key is appended and the whole string re-normalised. For
                                // category 1, "12345" plus "a" stays "12345" because only digits
                                // and X are kept. For a passport, "E1234567" plus "8" gives
                                // "E12345678"; any further key is cut by the 9-character cap.
                                updateCertificate(certificates, index, it.copy(number = normalizeCertificateNumber(it.category, it.number + key)))
                            }
                        }
                    },
                    onBackspace = {
                        activeCertificateIndex.value?.let { index ->
                            certificates.getOrNull(index)?.let {
                                // dropLast on an empty number returns an empty string, so
                                // backspace on a blank field is harmless.
                                updateCertificate(certificates, index, it.copy(number = it.number.dropLast(1)))
                            }
                        }
                    },
                    onDone = { dismissCertificateKeyboard() },
                )
            }
        }
    }

    if (showTypePicker.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        GrassModalBottomSheet(
            onDismissRequest = { showTypePicker.value = false },
            sheetState = sheetState,
            containerColor = GrassColors.transparentColor,
        ) {
            CommonValueRow("身份证", "") {
                // A category is added only if none of it exists yet, so each passenger has at most
                // one draft per category from this sheet. New drafts carry id 0L and blank fields.
                if (certificates.none { it.category == 1 }) certificates.add(IdentificationDraft(1, "", "", 0L))
                showTypePicker.value = false
            }
            CommonValueRow("中国护照", "") {
                if (certificates.none { it.category == 2 }) certificates.add(IdentificationDraft(2, "", "", 0L))
                // The sheet closes whether or not a draft was added.
                showTypePicker.value = false
            }
        }
    }

    dateTarget.value?.let { (index, isBirthday) ->
        val text = if (isBirthday) birthday.value else certificates.getOrNull(index)?.expirationDate ?: ""
        // Only the text before the first space is parsed. Blank or unparseable text opens the
        // picker on today.
        val date = runCatching { LocalDate.parse(text.substringBefore(' ')) }.getOrDefault(LocalDate.now())
        GrassDatePickerSheet(date, { dateTarget.value = null }) { selectedDate ->
            val selected = selectedDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            if (isBirthday) {
                birthday.value = selected
            } else {
                // getOrNull guards against the certificate having been deleted before the pick
                // arrived.
                certificates.getOrNull(index)?.let { updateCertificate(certificates, index, it.copy(expirationDate = selected)) }
            }
            // Clearing the target hides the sheet after any pick.
            dateTarget.value = null
        }
    }

    if (showDeleteConfirm.value) {
        GrassAskCenterPop(
            "确定删除该出行人？",
            "删除",
            onDismiss = { showDeleteConfirm.value = false },
        ) {
            // The dialog closes before the request, so a second confirm tap cannot start another
            // delete.
            showDeleteConfirm.value = false
            scope.launch {
                // On success the page is popped. On error the repository's message is shown and
                // the form stays open.
                when (val result = repo.deletePassenger(initial.id)) {
                    is CommonResult.Success -> {
                        ToastTopUtil.pop("删除成功", true)
                        nav.popBackStack()
                    }

                    is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                }
            }
        }
    }
}

/**
 * Making the index non-null is what makes the keyboard visible and marks that row active.
 */
internal fun showCertificateKeyboard(displayedKeyboardCategory: MutableIntState, activeCertificateIndex: MutableState<Int?>, index: Int, category: Int) {
    displayedKeyboardCategory.intValue = category
    activeCertificateIndex.value = index
}

internal fun dismissCertificateKeyboard(focusManager: FocusManager, activeCertificateIndex: MutableState<Int?>, clearFocus: Boolean = true) {
    activeCertificateIndex.value = null
    // Passing false only hides the custom keyboard and leaves whichever field has focus focused.
    if (clearFocus) focusManager.clearFocus()
}

/**
 * Indices outside the list are ignored. Whole-element replacement is what the snapshot list
 * notices, which is why callers copy the draft rather than mutate it.
 */
internal fun updateCertificate(items: MutableList<IdentificationDraft>, index: Int, value: IdentificationDraft) {
    if (index in items.indices) items[index] = value
}

/**
 * Returns null without touching the repository when validation fails. Otherwise it returns the
 * launched job, which ends in a toast plus navigation back, or an error toast.
 */
private fun save(
    initial: PassengerInfo,
    certificates: MutableList<IdentificationDraft>,
    scope: CoroutineScope,
    agreed: MutableState<Boolean>,
    name: MutableState<String>,
    surName: MutableState<String>,
    givenNames: MutableState<String>,
    email: MutableState<String>,
    birthday: MutableState<String>,
    sex: MutableIntState,
    phone: MutableState<String>,
    repo: CommonRepository,
    insert: Boolean,
    nav: NavController,
): Job? {
    if (!validate(certificates, agreed.value, name.value, surName.value, givenNames.value, email.value, birthday.value)) return null
    // Copying initial keeps any PassengerInfo fields this form does not edit. Draft ids pass
    // through, so new drafts go out with 0L.
    val info = initial.copy(
        name = name.value, surName = surName.value, givenNames = givenNames.value, birthday = birthday.value,
        sex = sex.intValue, phone = phone.value, email = email.value,
        identifications = certificates.map { IdentificationInfo(it.category, it.number, it.expirationDate, it.id) },
    )
    return scope.launch {
        when (val result = repo.savePassenger(info, insert)) {
            is CommonResult.Success -> {
                ToastTopUtil.pop(if (insert) "添加成功" else "编辑成功", true)
                nav.popBackStack()
            }

            is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
        }
    }
}

@Composable
internal fun BilingualField(label: String, subLabel: String, value: String, placeholder: String, onFocus: () -> Unit = {}, onChange: (String) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(77.dp)) {
                Text(label, color = GrassColors.formLabelColor, fontSize = 15.sp)
                Text(subLabel, color = GrassColors.formLabelColor, fontSize = 9.sp)
            }
            BasicTextField(
                value,
                onChange,
                Modifier.weight(1f).onFocusChanged { if (it.isFocused) onFocus() },
                textStyle = TextStyle(color = GrassColors.secondaryTextColor, fontSize = 15.sp),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (value.isBlank()) Text(placeholder, color = GrassColors.placeholderTextColor, fontSize = 15.sp)
                        inner()
                    }
                },
            )
        }
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(GrassColors.backgroundColor))
    }
}

@Composable
internal fun IdentificationEditor(draft: IdentificationDraft, active: Boolean, onNumberFocus: () -> Unit, onDateClick: () -> Unit, onDelete: () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().height(53.dp).padding(start = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.common_identification), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(GrassColors.mutedIconColor))
            Text(if (draft.category == 1) "身份证" else "中国护照", Modifier.padding(start = 8.dp), color = GrassColors.secondaryTextColor, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.DeleteOutline, "删除证件", Modifier.padding(end = 17.dp).size(18.dp).grassPressScaleClickable(onDelete, 1.2f), tint = GrassColors.themeColor)
        }
        CertificateNumberRow(draft.number, active, onNumberFocus)
        CommonValueRow("有效期至", draft.expirationDate.dateOnly()) { onDateClick() }
    }
}

@Composable
private fun CertificateNumberRow(value: String, active: Boolean, onFocus: () -> Unit) {
    val requester = remember { BringIntoViewRequester() }
    // Re-runs whenever active flips. The 300 ms wait outlasts the 260 ms keyboard expand
    // animation, so the row is brought into view after the viewport has shrunk.
    LaunchedEffect(active) {
        if (active) {
            delay(300)
            requester.bringIntoView()
        }
    }
    Column(Modifier.fillMaxWidth().bringIntoViewRequester(requester)) {
        Row(Modifier.fillMaxWidth().height(55.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("证件号码", Modifier.width(77.dp), color = GrassColors.formLabelColor, fontSize = 15.sp)
            BasicTextField(
                value,
                {},
                Modifier.weight(1f).onFocusChanged { if (it.isFocused) onFocus() },
                readOnly = true,
                textStyle = TextStyle(color = GrassColors.primaryTextColor, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(GrassColors.themeColor),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (value.isBlank()) Text("请保持与证件一致", color = GrassColors.mutedTextColor, fontSize = 15.sp)
                        inner()
                    }
                },
            )
        }
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(GrassColors.backgroundColor))
    }
}

@Composable
internal fun SexRow(sex: Int, onSex: (Int) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("性别", Modifier.width(77.dp), color = GrassColors.formLabelColor, fontSize = 15.sp)
            CommonCheckCircle(sex == 1) { onSex(1) }
            Text("男", Modifier.padding(start = 4.dp).clickable { onSex(1) }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(50.dp))
            CommonCheckCircle(sex == 2) { onSex(2) }
            Text("女", Modifier.padding(start = 4.dp).clickable { onSex(2) }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(GrassColors.backgroundColor))
    }
}

@Composable
private fun Agreement(checked: Boolean, onChecked: (Boolean) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CommonCheckCircle(checked) { onChecked(!checked) }
            Text("阅读并同意一下内容", Modifier.padding(start = 9.dp).clickable { onChecked(!checked) }, color = GrassColors.formLabelColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Text(
            "您已知晓，您录入的出行人身份证件信息将用于您预定机票、酒店等所以需要实名制的产品，并在使用时进行验证，请确保此信息的真实有效。在您预定其他旅游产品时，出行人身份证件信息也可能被用于核验对应出行人是否符合预定条件。平台将通过加密等方式保护此信息，且仅在有具体交易时授权提供给相关第三方",
            Modifier.padding(start = 29.dp, top = 4.5.dp),
            color = GrassColors.placeholderTextColor,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
internal fun InternationalPhoneRow(value: String, onFocus: () -> Unit = {}, onChange: (String) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("手机号", Modifier.width(77.dp), color = GrassColors.formLabelColor, fontSize = 15.sp)
            Text("+86", Modifier.padding(end = 6.dp), color = GrassColors.formLabelColor, fontSize = 15.sp)
            BasicTextField(
                value,
                onChange,
                Modifier.weight(1f).onFocusChanged { if (it.isFocused) onFocus() },
                textStyle = TextStyle(color = GrassColors.secondaryTextColor, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (value.isBlank()) Text("常用手机号，选填", color = GrassColors.placeholderTextColor, fontSize = 15.sp)
                        inner()
                    }
                },
            )
        }
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(GrassColors.backgroundColor))
    }
}

@Composable
private fun PassengerDatePicker(initial: String, onDismiss: () -> Unit, onSelected: (String) -> Unit) {
    val date = runCatching { LocalDate.parse(initial.dateOnly()) }.getOrDefault(LocalDate.now())
    GrassDatePickerSheet(date, onDismiss) { onSelected(it.format(DateTimeFormatter.ISO_LOCAL_DATE)) }
}

/**
 * Checks run top to bottom, and the first failing branch shows one toast through warn and returns
 * false. Only the missing agreement is shown as an error; the rest are warnings.
 */
internal fun validate(certificates: List<IdentificationDraft>, agreed: Boolean, name: String, surName: String, givenNames: String, email: String, birthday: String): Boolean = when {
    !agreed -> warn("请阅读并同意下方授权内容", true)
    name.isBlank() -> warn("请输入中文姓名")
    // Rejects a one-character name, or one with no character in the CJK range shown. A name needs
    // only one such character to pass this branch.
    name.length == 1 || name.none { it in '\u4e00'..'\u9fa5' } -> warn("中文姓名最少2个汉字")
    // Surname and given names must be filled together or left empty together.
    surName.isNotBlank() && givenNames.isBlank() -> warn("请输入英文名")
    surName.isBlank() && givenNames.isNotBlank() -> warn("请输入英文姓")
    certificates.isEmpty() -> warn("请至少添加一个证件")
    email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> warn("邮箱格式错误")
    else -> certificates.all { cert ->
        when (cert.category) {
            1 -> if (!validIdCard(cert.number)) warn("身份证格式有误") else true
            // Passports need one or two letters then seven digits, such as "E1234567", or one
            // letter then eight digits, such as "E12345678"; both fit the 9-character cap in
            // normalizeCertificateNumber. Unlike ID cards, they also need an expiration date.
            2 -> if (!Regex("^([A-Za-z]\\d{8}|[A-Za-z]{1,2}\\d{7})$").matches(cert.number)) warn("护照格式有误") else cert.expirationDate.isNotBlank() || warn("请选择护照有效期")
            else -> true
        }
    } && (chineseIdBirthdayMatches(certificates.firstOrNull { it.category == 1 }?.number.orEmpty(), birthday) || warn("生日与身份证生日信息不符"))
}

/**
 * ID cards keep digits and X, up to 18 characters. Everything else keeps letters and digits, up to
 * 9. Both are upper-cased, so "12345x" becomes "12345X".
 */
fun normalizeCertificateNumber(category: Int, value: String): String =
    if (category == 1) value.filter { it.isDigit() || it == 'X' || it == 'x' }.take(18).uppercase(Locale.ROOT)
    else value.filter { it.isLetterOrDigit() }.take(9).uppercase(Locale.ROOT)

// Checks the format and the GB 11643 check digit of a mainland ID card number
private fun validIdCard(value: String): Boolean {
    // The pattern requires 18 characters: a non-zero first digit and five more digits, a year
    // starting 19 or 20, a month 01 to 12, a day pattern, three digits, and a final digit or X.
    if (!Regex("^[1-9]\\d{5}(19|20)\\d{2}((0[1-9])|(1[0-2]))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$").matches(value)) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    var sum = 0
    // Each of the first 17 digits is multiplied by its weight and the products are summed.
    for (i in 0 until 17) sum += (value[i] - '0') * weights[i]
    // The sum modulo 11 indexes the check string. A sum of 200 gives 2, which selects 'X'. The
    // last character is upper-cased before the comparison, so a lowercase x also matches.
    return value.last().uppercaseChar() == "10X98765432"[sum % 11]
}

/**
 * Always returns false, so it can end a when-branch or the right side of ||. Errors are shown with
 * err set; plain warnings with warn set.
 */
private fun warn(value: String, error: Boolean = false): Boolean { ToastTopUtil.pop(value, warn = !error, err = error); return false }

/**
 * Trims, then cuts at the first 'T', space or '+', so a date-time string keeps only its date part.
 * Plain date text passes through unchanged.
 */
private fun String.dateOnly(): String = trim().substringBefore('T').substringBefore(' ').substringBefore('+')
