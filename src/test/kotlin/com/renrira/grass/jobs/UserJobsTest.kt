/*
 * Runs the account-side flows through the main activity against a stub backend on a 360×760 dp
 * screen. These are settings and their web pages, the update prompt, station messages, feedback
 * and the offline overlay. Every step that changes the screen is followed by settle(), so that
 * dismissed sheets and popups are gone before the next tap. Tests read the stub's state directly,
 * through its account and per-phone data, to check what the app sent. Before each test, leftovers
 * from earlier tests are cleared.
 */
package com.renrira.grass.jobs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.settleSheets
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.mainActivityRule
import com.renrira.grass.setOnline
import com.renrira.grass.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.publishAppVersion
import stubs.publishStationMessage

/** Issue 10's other jobs through MainActivity against the stub: settings and its pages, updates, station messages, feedback, no network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class UserJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()
    private val phone = "13800138000"

    /**
     * The stub rule is outermost, so the backend is up before the activity rule launches
     * MainActivity and outlives it.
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

    /**
     * A text can show in more than one node, so the first match is tapped after waiting for it to
     * appear.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
        settle()
    }

    private fun back() {
        // Back is sent through the activity's dispatcher on the UI thread, so any registered back
        // handler gets it as a key press would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /**
     * Unlike an assertion, this gives 0 when the text is absent, so the tests can both check and
     * poll with it.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun recreate() {
        compose.activityRule.scenario.recreate()
        settle()
    }

    /** The URLs the WebViews on screen were asked to load. */
    private fun loadedUrls(): List<String?> {
        // Walks the view tree depth-first and collects every WebView, including those nested in
        // groups.
        fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()
        var urls = emptyList<String?>()
        // Views are read on the UI thread, so the result is handed out through the captured
        // variable.
        compose.runOnUiThread { urls = webViews(compose.activity.window.decorView).map { shadowOf(it).lastLoadedUrl } }
        return urls
    }

    private fun weightOf(text: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the node's text layout; single() fails unless
        // exactly one layout came back.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.single().layoutInput.style.fontWeight
    }

    @Test
    fun settingsReachUpdateCheckAgreementsAndAbout() {
        compose.acceptPrivacy()
        tap("我的")
        tap("设置")
        tap("检查更新")
        compose.waitForText("已是最新版本")
        tap("用户服务协议")
        assertTrue(loadedUrls().contains("https://agreements.example/other/UserServiceAgreement.html"))
        back()
        tap("隐私政策")
        assertTrue(loadedUrls().contains("https://agreements.example/other/PrivacyAgreement.html"))
        back()
        tap("关于随心go")
        tap("ICP备案")
        assertTrue(loadedUrls().contains("https://beian.miit.gov.cn/"))
        back()
        back()
        tap("账号与安全")
        compose.waitForText("登录后解锁更多功能")
    }

    @Test
    fun updatesFromThePublishedVersion() {
        // The stub offers a version only when its build exceeds the build the app reports, so
        // build 100 triggers the prompt at start.
        stub.backend.publishAppVersion("9.9.9", 100, notes = "修复了登录问题")
        compose.acceptPrivacy()
        compose.waitForText("版本 9.9.9")
        compose.onNodeWithText("修复了登录问题").assertExists()
        compose.onNodeWithContentDescription("关闭").performClick()
        settle()
        assertEquals(0, count("版本 9.9.9"))
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_update", Context.MODE_PRIVATE)
        // Closing the prompt records the build as ignored, so the automatic check after recreate
        // stays quiet. The manual check under 设置 still shows it.
        assertEquals("build:100", prefs.getString("ignored_update", null))
        recreate()
        assertEquals(0, count("版本 9.9.9"))
        tap("我的")
        tap("设置")
        tap("检查更新")
        compose.waitForText("版本 9.9.9")
        compose.onNodeWithContentDescription("关闭").performClick()
        settle()

        // A forced version offers no close button, and back leaves the prompt on screen.
        stub.backend.publishAppVersion("10.0.0", 200, force = true)
        recreate()
        compose.waitForText("版本 10.0.0")
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
        back()
        compose.onNodeWithText("版本 10.0.0").assertExists()
    }

    @Test
    fun stationMessagesArePagedAndReadOnceShown() {
        stub.signIn(phone)
        // The stub lists messages newest first. A first page of 20 therefore runs from 通知24 down
        // to 通知5, which is why 通知4 is absent at first.
        repeat(25) { stub.backend.publishStationMessage("通知$it", "内容$it") }
        compose.acceptPrivacy()
        tap("我的")
        compose.onNodeWithContentDescription("站内信").performClick()
        compose.waitForText("通知24")
        // An unread message is drawn SemiBold.
        assertEquals(FontWeight.SemiBold, weightOf("通知24"))
        assertEquals(0, count("通知4"))
        // Swipes up at most six times, stopping once the end-of-list text appears; each swipe is
        // given time to load the next page.
        repeat(6) {
            if (count("没有更多消息了") == 0) {
                compose.onNode(hasScrollAction()).performTouchInput { swipeUp(startY = bottom, endY = top, durationMillis = 400) }
                repeat(4) { settle() }
            }
        }
        compose.waitForText("没有更多消息了")
        compose.waitForText("通知0")
        // The stub counts every message it has listed as read, so all 25 are marked after the last
        // page.
        assertEquals(25, stub.backend.account.readStationMessages.size)
        back()
        compose.onNodeWithContentDescription("站内信").performClick()
        compose.waitForText("通知24")
        // On relisting, the stub reports the message as read, and the title drops to normal
        // weight.
        assertEquals(FontWeight.Normal, weightOf("通知24"))
    }

    @Test
    fun feedbackIsStoredAndAnEmptyOneRefused() {
        stub.signIn(phone)
        compose.acceptPrivacy()
        tap("我的")
        tap("我要吐槽")
        tap("提交")
        // Waits until 请输入反馈信息 is on screen twice. The stub's feedback list, still empty below,
        // shows that nothing was stored.
        compose.waitUntil(5_000) { count("请输入反馈信息") == 2 }
        assertEquals(0, stub.backend.state(phone).getJSONArray("feedback").length())
        compose.onNode(hasSetTextAction()).performTextInput("座椅太窄")
        repeat(4) { settle() }
        tap("提交")
        compose.waitForText("提交成功")
        compose.waitForText("常用信息")
        val stored = stub.backend.state(phone).getJSONArray("feedback").getJSONObject(0)
        // No contact was typed, so it is stored as an empty string next to the content.
        assertEquals("座椅太窄" to "", stored.getString("content") to stored.getString("contact"))
    }

    @Test
    fun offlineOverlayRecoversOnceBackOnline() {
        // The network is cut before the app starts, so the first screen is the offline overlay. A
        // retry while still offline keeps the overlay and adds the disconnect message, and only a
        // retry after reconnecting removes it.
        setOnline(false)
        compose.acceptPrivacy()
        compose.waitForText("当前网络异常")
        tap("再试一次")
        compose.waitForText("网络连接断开，请检查网络设置")
        compose.onNodeWithText("当前网络异常").assertExists()
        setOnline(true)
        tap("再试一次")
        assertEquals(0, count("当前网络异常"))
        tap("我的")
        compose.waitForText("常用信息")
    }
}
