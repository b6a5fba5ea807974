/*
 * Drives MainActivity's account screens on a 360×760 dp screen against StubBackendRule. Each test
 * checks both what the UI shows and what the stub or SessionStore holds afterwards. Every helper
 * ends with settle, so each step can count on sheets and popups from the previous step having
 * gone. stub.signIn sets the logged-in state a test starts from or switches to partway through.
 */
package com.renrira.grass.jobs

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.settleSheets
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.mainActivityRule
import com.renrira.grass.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 10's account jobs through MainActivity against the stub: main tabs, login, logout, account safety, phone change. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class AccountJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()
    private val phone = "13800138000"
    /**
     * A getter, so each read builds a new SessionStore and sees the token and phone as they are
     * stored right now.
     */
    private val session get() = SessionStore(ApplicationProvider.getApplicationContext<Context>())

    /**
     * The stub is the outer rule, so it is up before the activity launches and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Before
    fun clearLeftovers() {
        clearAppLeftovers()
        settle()
    }

    /** Lets dismissed sheets and popups leave (they block taps until then) and timers run. */
    private fun settle() = compose.settleSheets(500)

    private fun tap(text: String, last: Boolean = false) {
        compose.waitForText(text)
        // Waiting first fails the test if the text never shows. last picks a confirm dialog's
        // button when it repeats the label of the button that opened it.
        compose.onAllNodesWithText(text).run { if (last) onLast() else onFirst() }.performClick()
        settle()
    }

    private fun type(text: String) {
        // onNode expects exactly one editable node, so this helper only works on pages with a
        // single input.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    private fun back() {
        // The back press goes through the activity's dispatcher on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun expectLoginSheet() {
        compose.waitForText("登录后解锁更多功能")
        compose.onNodeWithContentDescription("关闭").performClick()
        settle()
    }

    @Test
    fun mainTabsSwitchPagesAndMyRowsAskForLoginUntilLoggedIn() {
        compose.acceptPrivacy()
        tap("行程")
        // After switching, exactly two nodes carry the tab's name.
        assertEquals(2, count("行程"))
        tap("消息")
        assertEquals(2, count("消息"))
        tap("首页")
        compose.waitForText("需求列表")
        tap("我的")
        // While logged out, each of these rows and the 站内信 icon show the login sheet instead of a
        // page, but 设置 still opens.
        listOf("常用信息", "客服咨询", "我要吐槽").forEach {
            tap(it)
            expectLoginSheet()
        }
        compose.onNodeWithContentDescription("站内信").performClick()
        expectLoginSheet()
        tap("设置")
        compose.waitForText("检查更新")
        back()

        stub.signIn(phone)
        // After the stub signs in mid-test, each row opens a page, recognised by the text it
        // shows, with no login sheet.
        mapOf("常用信息" to "常用信息", "客服咨询" to "召唤人工", "我要吐槽" to "请输入反馈信息").forEach { (row, shown) ->
            tap(row)
            compose.waitForText(shown)
            assertEquals(0, count("登录后解锁更多功能"))
            back()
        }
        compose.onNodeWithContentDescription("站内信").performClick()
        compose.waitForText("暂无站内信")
    }

    @Test
    fun logInByPhoneAndSmsCode() {
        compose.acceptPrivacy()
        tap("我的")
        tap("常用信息")
        // The login sheet offers no 微信登录 here.
        assertEquals(0, count("微信登录"))
        tap("手机号登录")
        compose.waitForText("请输入手机号")
        type(phone)
        // the agreement's circle sits just left of its text
        compose.onNodeWithText("已阅读并同意 APP 的").performTouchInput { click(Offset(-30f, centerY)) }
        tap("下一步")
        compose.waitForText("+86 $phone")
        val first = stub.backend.lastCode(phone)!!
        // Picks whichever of the two codes differs from the one sent, so the entry is always
        // wrong. The field is then emptied and no session is stored.
        type(if (first == "111111") "222222" else "111111")
        compose.waitForText("验证码错误或已过期")
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertFalse(session.isLoggedIn)

        tap("重新发送 ")
        // A resend tapped straight away leaves the stub's code unchanged.
        assertEquals(first, stub.backend.lastCode(phone))
        // 120 settle rounds let the resend countdown run out, and only then does a resend issue a
        // different code.
        repeat(120) { settle() }
        tap("重新发送 ")
        val second = stub.backend.lastCode(phone)!!
        assertNotEquals(first, second)
        type(second)
        compose.waitForText("登录成功")
        compose.waitForText("首页")
        // The stored token must be one the stub issued for this phone.
        assertEquals(phone, stub.backend.tokens[session.token]?.phone)
    }

    @Test
    fun logOutFromSettingsAndOnA401() {
        stub.signIn(phone)
        compose.acceptPrivacy()
        tap("我的")
        tap("设置")
        tap("退出登录")
        compose.waitForText("确认退出登录吗")
        // last = true hits the dialog's 退出登录, not the settings row that opened it.
        tap("退出登录", last = true)
        compose.waitForText("已退出登录")
        assertEquals("", session.token)
        tap("我的")
        tap("常用信息")
        expectLoginSheet()

        stub.signIn(phone)
        // Clearing the stub's tokens under its lock leaves the stored token unknown to the stub.
        // The next request, from 站内信, shows 登录已过期 and empties the session's token.
        stub.backend.locked { stub.backend.tokens.clear() }
        compose.onNodeWithContentDescription("站内信").performClick()
        compose.waitForText("登录已过期")
        assertEquals("", session.token)
        back()
        tap("常用信息")
        expectLoginSheet()
    }

    @Test
    fun accountSafetyShowsThePhoneAndRequestsThenCancelsDeletion() {
        stub.signIn(phone)
        compose.acceptPrivacy()
        tap("我的")
        tap("设置")
        tap("账号与安全")
        compose.waitForText("(+86) $phone")
        tap("注销账号")
        tap("提交申请")
        compose.waitForText("注销申请已提交，可在7天内取消")
        // execute_at is read from the stub's state and must appear in the page's text.
        val deletion = stub.backend.state(phone).getJSONObject("deletion")
        assertTrue(deletion.getBoolean("requested"))
        compose.waitForText("将于${deletion.getString("execute_at")} 完成注销")
        repeat(4) { settle() } // the toast leaves; a toast shown meanwhile would be dropped

        tap("取消注销")
        compose.waitForText("确认取消注销吗")
        tap("取消注销", last = true)
        compose.waitForText("已取消注销申请")
        compose.waitForText("注销账号")
        assertFalse(stub.backend.state(phone).getJSONObject("deletion").getBoolean("requested"))
    }

    @Test
    fun changeTheBoundPhoneWithACodeSentToTheNewOne() {
        val newPhone = "13900139000"
        stub.signIn(phone)
        compose.acceptPrivacy()
        tap("我的")
        tap("设置")
        tap("账号与安全")
        tap("(+86) $phone")
        tap("换绑")
        compose.waitForText("绑定手机号")
        type(newPhone)
        tap("下一步")
        compose.waitForText("+86 $newPhone")
        // The code is read from the stub under the new number, so it is the one sent there.
        type(stub.backend.lastCode(newPhone)!!)
        compose.waitForText("手机号绑定成功")
        compose.waitForText("(+86) $newPhone")
        // Afterwards the stub's state is found under the new number, and the session stores that
        // number too.
        assertEquals(newPhone, stub.backend.state(newPhone).getString("phone"))
        assertEquals(newPhone, session.phone)
    }
}
