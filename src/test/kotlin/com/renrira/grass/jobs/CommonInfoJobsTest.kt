package com.renrira.grass.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renrira.grass.StubBackendRule
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.mainActivityRule
import com.renrira.grass.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonInfoJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"

    private fun openHub(tab: String) {
        stub.signIn(phone)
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
    private fun field(text: String) = compose.onNode(hasSetTextAction() and (hasText(text) or hasAnyDescendant(hasText(text))))

    /** Waits for the toast [text], then clears it so the next one can show. */
    private fun toast(text: String) {
        compose.waitForText(text)
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
        compose.waitForIdle()
    }

    private fun contacts() = stub.backend.state(phone).getJSONArray("contacts")

    @Test
    fun contactsAddEditDeleteOneDefault() {
        openHub("联系人")
        compose.waitForText("暂无联系人")
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增联系人")
        // An empty name, then a short phone: the page's messages, and nothing reaches the stub.
        compose.onNodeWithContentDescription("保存").performClick()
        toast("请输入联系人姓名")
        field("如：张三").performTextInput("张三")
        field("(+86)接收订单相关通知").performTextInput("1380013")
        compose.onNodeWithContentDescription("保存").performClick()
        toast("手机号格式错误")
        assertEquals(0, contacts().length())
        field("1380013").performTextReplacement("13900139000")
        field("接收订单相关通知，选填").performTextInput("zs@example.com")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        toast("添加成功")
        compose.waitForText("13900139000")
        // A second default contact takes the default from the first.
        compose.onNodeWithContentDescription("新增").performClick()
        compose.waitForText("新增联系人")
        field("如：张三").performTextInput("李四")
        field("(+86)接收订单相关通知").performTextInput("13700137000")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        toast("添加成功")
        compose.waitForText("李四")
        val saved = contacts()
        assertEquals(listOf("张三" to false, "李四" to true), List(saved.length()) { saved.getJSONObject(it).let { c -> c.getString("name") to c.getBoolean("defaultContacts") } })
        assertEquals("zs@example.com", saved.getJSONObject(0).getString("email"))
        // Edit the first, then delete it after confirming.
        compose.onNodeWithText("张三").performClick()
        compose.waitForText("编辑联系人")
        field("张三").performTextReplacement("张三丰")
        compose.onNodeWithContentDescription("保存").performClick()
        toast("编辑成功")
        compose.waitForText("张三丰")
        // The edit keeps the default with 李四.
        assertEquals("张三丰" to false, contacts().getJSONObject(0).let { it.getString("name") to it.getBoolean("defaultContacts") })
        compose.onNodeWithText("张三丰").performClick()
        compose.waitForText("编辑联系人")
        compose.onNodeWithText("删除").performClick()
        compose.waitForText("确定删除该联系人？")
        compose.onAllNodesWithText("删除").onLast().performClick()
        toast("删除成功")
        compose.onNodeWithText("张三丰").assertDoesNotExist()
        assertEquals(listOf("李四"), List(contacts().length()) { contacts().getJSONObject(it).getString("name") })
    }
}
