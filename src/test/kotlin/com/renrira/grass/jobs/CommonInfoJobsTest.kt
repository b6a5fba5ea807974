/*
 * Walks the three tabs of the 常用信息 hub from a signed-in start: contacts, passengers and invoice
 * titles. Each tab goes through adding, validation messages, editing and deleting. openHub signs
 * the phone in on the stub and recreates the activity, then taps down to the tab. Fields are found
 * by the text or placeholder they show, so once something is typed, a later lookup must use the
 * new text. Each save is checked both by the page's toast and by the JSON list the stub holds for
 * the phone, which held reads afresh each time.
 */
package com.renrira.grass.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.expectToast
import com.renrira.grass.mainActivityRule
import com.renrira.grass.settleSheets
import com.renrira.grass.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The 常用信息 jobs, from 我的 with a user logged in by phone: contacts, passengers, invoice titles. */
@RunWith(RobolectricTestRunner::class)
class CommonInfoJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    /**
     * The stub is the outer rule, so it is running before MainActivity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"

    @After
    fun clearLeftovers() = clearAppLeftovers()

    private fun openHub(tab: String) {
        stub.signIn(phone)
        // Recreated after signing in, so the new activity starts with the session in place.
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("常用信息")
        compose.onNodeWithText("常用信息").performClick()
        compose.waitForText(tab)
        compose.onNodeWithText(tab).performClick()
        compose.waitForIdle()
    }

    /** The text field showing [text], or its placeholder while empty. */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    /**
     * Reads the stub's state again on each call and returns the named array's objects in their
     * stored order.
     */
    private fun held(key: String) = stub.backend.state(phone).getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun contacts() = held("contacts")

    private fun passengers() = held("passengers")

    /** A mainland ID card number for [birthday] with its check digit. */
    private fun idCardFor(birthday: LocalDate): String {
        val body = "110105" + birthday.format(DateTimeFormatter.BASIC_ISO_DATE) + "001"
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        // The weighted sum of the 17 digits, modulo 11, indexes the check characters. For
        // 2000-01-01 the body is 11010520000101001, the sum is 61, 61 % 11 = 6, and index 6 of the
        // string is 6, giving 110105200001010016.
        return body + "10X98765432"[body.indices.sumOf { (body[it] - '0') * weights[it] } % 11]
    }

    /** Confirms the open date picker (it opens on today). */
    private fun confirmDatePicker() {
        compose.waitForText("确定")
        compose.onNodeWithText("确定").performClick()
        // Settling lets the picker leave before the next tap.
        compose.settleSheets()
    }

    @Test
    fun contactsAddEditDeleteOneDefault() {
        openHub("联系人")
        compose.waitForText("暂无联系人")
        compose.onNodeWithText("添加常用联系人后，预订时可快速填写联系方式").assertExists()
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增联系人")
        // An empty name, then a short phone: the page's messages, and nothing reaches the stub.
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入联系人姓名")
        field("如：张三").performTextInput("张三")
        field("(+86)接收订单相关通知").performTextInput("1380013")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("手机号格式错误")
        assertEquals(0, contacts().size)
        // The field is now found by the digits typed into it, not by its placeholder.
        field("1380013").performTextReplacement("13900139000")
        field("接收订单相关通知，选填").performTextInput("zs@example.com")
        // The page's only toggleable node, the default switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("13900139000")
        // A second default contact takes the default from the first.
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增联系人")
        field("如：张三").performTextInput("李四")
        field("(+86)接收订单相关通知").performTextInput("13700137000")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("李四")
        // The stub keeps the contacts in the order they were added, and only 李四 is default now.
        assertEquals(listOf("张三" to false, "李四" to true), contacts().map { it.getString("name") to it.getBoolean("defaultContacts") })
        assertEquals("zs@example.com", contacts()[0].getString("email"))
        // Edit the first, then delete it after confirming.
        compose.onNodeWithText("张三").performClick()
        compose.waitForText("编辑联系人")
        field("张三").performTextReplacement("张三丰")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("编辑成功")
        compose.waitForText("张三丰")
        // The edit keeps the default with 李四.
        assertEquals("张三丰" to false, contacts()[0].let { it.getString("name") to it.getBoolean("defaultContacts") })
        compose.onNodeWithText("张三丰").performClick()
        compose.waitForText("编辑联系人")
        compose.onNodeWithText("删除").performClick()
        compose.waitForText("确定删除该联系人？")
        // onLast hits the confirmation's 删除, not the page's.
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.expectToast("删除成功")
        compose.onNodeWithText("张三丰").assertDoesNotExist()
        assertEquals(listOf("李四"), contacts().map { it.getString("name") })
    }

    @Test
    fun passengersAddEditDelete() {
        openHub("出行人")
        compose.waitForText("暂无出行人")
        compose.onNodeWithText("＋ 新增出行人").performClick()
        compose.waitForText("新增出行人信息")
        // The form's own checks: no name, then no document.
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入中文姓名")
        // Editable nodes by index: 0 is the Chinese name, and 1 and 2 end up in the stub as
        // surName and givenNames.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("张三")
        // Removing the form's existing document makes the next save stop at 请至少添加一个证件.
        compose.onNodeWithContentDescription("删除证件").performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请至少添加一个证件")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("ZHANG")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("SAN")
        compose.onNodeWithText("添加证件").performClick()
        // Once 中国护照 shows, the document-type sheet is open and 身份证 is picked from it.
        compose.waitForText("中国护照")
        compose.onNodeWithText("身份证").performClick()
        compose.settleSheets()
        compose.onNodeWithText("有效期至").performClick()
        confirmDatePicker()
        // The number is typed on the certificate keyboard.
        val birthday = LocalDate.now()
        val idCard = idCardFor(birthday)
        compose.onNodeWithText("请保持与证件一致").performClick()
        compose.waitForText("完成")
        // The last node showing each character is taken as the keyboard's key, so an X check digit
        // is typed the same way as a digit.
        idCard.forEach { compose.onAllNodesWithText(it.toString()).onLast().performClick() }
        compose.onNodeWithText("完成").performClick()
        compose.waitForText(idCard)
        compose.onNodeWithText("生日").performClick()
        confirmDatePicker()
        compose.onNodeWithText("男").performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("身份证 $idCard")
        val saved = passengers()[0]
        // sex is stored as 1 after 男, and birthday is today, the day the picker opened on.
        assertEquals(listOf("张三", "ZHANG", "SAN", birthday.toString(), "1"), listOf("name", "surName", "givenNames", "birthday", "sex").map { saved.get(it).toString() })
        val document = saved.getJSONArray("identifications").getJSONObject(0)
        // expiration_date equals birthday because both pickers were confirmed on today.
        assertEquals(listOf(idCard, birthday.toString()), listOf(document.getString("id_card"), document.getString("expiration_date")))
        // Edit, then delete after confirming.
        compose.onNodeWithText("张三").performClick()
        compose.waitForText("编辑出行人信息")
        field("张三").performTextReplacement("张三丰")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("编辑成功")
        compose.waitForText("张三丰")
        assertEquals("张三丰", passengers()[0].getString("name"))
        compose.onNodeWithText("张三丰").performClick()
        compose.waitForText("编辑出行人信息")
        // 删除 sits below the visible part of the form, so it is scrolled into view first.
        compose.onNodeWithText("删除").performScrollTo().performClick()
        compose.waitForText("确定删除该出行人？")
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.expectToast("删除成功")
        compose.waitForText("暂无出行人")
        assertEquals(0, passengers().size)
    }

    @Test
    fun invoiceTitlesCompanyAndPersonalEditDelete() {
        openHub("报销凭证")
        compose.waitForText("暂无报销凭证记录")
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增报销凭证抬头")
        // A company title: its checks, one field at a time, then the VAT details.
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入抬头")
        field("必填，公司名称").performTextInput("上海草木科技有限公司")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入税号")
        // Typed in lowercase with a hyphen, the number is stored and shown as 91310000MA1FL0000X.
        field("必填，纳税人识别号").performTextInput("91310000-ma1fl0000x")
        // The toggle turns on value_added_tax, which adds the company fields that the following
        // saves require.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入公司地址")
        // Each entry goes into the first field still showing the bare 必填 placeholder. Filling a
        // field changes its text, so the next entry lands in the next such field.
        listOf("上海市浦东新区世纪大道1号", "021-12345678").forEach { compose.onAllNodes(hasSetTextAction() and hasText("必填"))[0].performTextInput(it) }
        field("必填，如“中国银行”").performTextInput("中国银行")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("请输入银行账号")
        // By now only the bank account field shows 必填, so onNode finds exactly one.
        field("必填").performTextInput("6222000011112222")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("税号   91310000MA1FL0000X")
        // A personal one: no tax number, no VAT.
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增报销凭证抬头")
        // 个人 switches the type. The stub then stores category 3 with value_added_tax false and
        // empty company fields, against category 1 for the company title.
        compose.onNodeWithText("个人").performClick()
        field("必填，个人姓名").performTextInput("张三")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("张三")
        val keys = listOf("category", "header", "number", "value_added_tax", "company_address", "company_phone", "company_bank", "company_bank_number")
        // JSONObject.get returns the stored values, which are compared by equals with the listed
        // ints, strings and booleans.
        assertEquals(
            listOf(
                listOf(1, "上海草木科技有限公司", "91310000MA1FL0000X", true, "上海市浦东新区世纪大道1号", "021-12345678", "中国银行", "6222000011112222"),
                listOf(3, "张三", "", false, "", "", "", ""),
            ),
            held("vouchers").map { v -> keys.map(v::get) },
        )
        // Edit the company's header, then delete the personal one after confirming.
        compose.onNodeWithText("上海草木科技有限公司").performClick()
        compose.waitForText("编辑报销凭证抬头")
        field("上海草木科技有限公司").performTextReplacement("上海草木集团")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("编辑成功")
        compose.waitForText("上海草木集团")
        compose.onNodeWithText("张三").performClick()
        compose.waitForText("编辑报销凭证抬头")
        compose.onNodeWithText("删除").performClick()
        compose.waitForText("确定删除该抬头？")
        compose.onAllNodesWithText("删除").onLast().performClick()
        // No toast is awaited here. Settling lets the dialog leave before the list is checked.
        compose.settleSheets()
        compose.waitForText("上海草木集团")
        compose.onNodeWithText("张三").assertDoesNotExist()
        assertEquals(listOf("上海草木集团" to "6222000011112222"), held("vouchers").map { it.getString("header") to it.getString("company_bank_number") })
    }
}
