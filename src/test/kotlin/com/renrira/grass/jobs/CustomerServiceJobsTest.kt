package com.renrira.grass.jobs

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.data.customerService.CustomerServiceResult
import com.renrira.grass.mainActivityRule
import com.renrira.grass.waitAdvancing
import com.renrira.grass.waitShown
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.agentAccept
import stubs.agentClose
import stubs.agentIdleWarning
import stubs.agentReply

// A phone's screen, as StartApp draws.
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class CustomerServiceJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The app's own repository for the signed-in user (as GrassApp builds it). */
    private fun repo(): CustomerServiceRepository {
        val session = SessionStore(context)
        return CustomerServiceRepository(ApiClient(context), context) { session.token }
    }

    private fun openChat() {
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("客服咨询").performClick()
    }

    /** The user's only conversation as the stub holds it. */
    private fun conversation(): JSONObject = stub.backend.state(phone).getJSONArray("conversations").getJSONObject(0)

    private fun userTexts() = conversation().getJSONArray("messages").let { m ->
        (0 until m.length()).map { m.getJSONObject(it) }.filter { it.getInt("sender_type") == 2 }.map { it.getString("text") }
    }

    /** Lets the page's posted delays run (its scroll to the newest message, the socket's connect). */
    private fun settle() = repeat(5) { compose.waitAdvancing { true } }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun historyShowsAndOlderMessagesLoadOnPull() {
        stub.signIn(phone)
        // an ended conversation of 36 messages: 34 questions, the agent's greeting and answer
        runBlocking {
            val repo = repo()
            val id = (repo.open() as CustomerServiceResult.Success).data.conversation.id
            (1..34).forEach { repo.send(id, "c$it", "第%02d问".format(it)) }
        }
        stub.backend.agentAccept(phone)
        stub.backend.agentReply(phone, "已为您处理")
        stub.backend.agentClose(phone)
        openChat()
        compose.waitShown("已为您处理")
        compose.onNodeWithText("需要帮助时，点击下方“召唤人工”").assertExists()

        // the newest 30 show; pulling down at the top brings the 6 before them
        settle()
        val list = compose.onNode(hasScrollAction())
        list.performScrollToIndex(0)
        compose.waitShown("第 1 次人工咨询 · 已结束")
        compose.onNodeWithText("第07问").assertExists()
        compose.onNodeWithText("第06问").assertDoesNotExist()
        list.performTouchInput { swipeDown(centerY - 200f, bottom, 300) }
        compose.waitShown("第06问")
        list.performScrollToIndex(0)
        compose.onNodeWithText("第01问").assertExists()
    }

    @Test
    fun summonChatOverTheSocketAndEndTheService() {
        stub.signIn(phone)
        openChat()
        compose.waitShown("当前没有人工客服会话")
        compose.onNodeWithText("召唤人工").performClick()
        compose.waitShown("正在排队，当前第 1 位，可先发送问题")
        assertEquals(1, conversation().getInt("state"))

        // the agent's acceptance and answer come over the WebSocket
        val userId = stub.backend.state(phone).getLong("id")
        compose.waitAdvancing { stub.backend.sockets["cs:$userId"].orEmpty().isNotEmpty() }
        stub.backend.agentAccept(phone)
        compose.waitShown("小草客服 正在为您服务")
        stub.backend.agentReply(phone, "您好，请问有什么可以帮您？")
        compose.waitShown("您好，请问有什么可以帮您？")

        // a sent message is stored once and shows once, though the socket echoes it
        compose.onNode(hasSetTextAction()).performTextInput("订单无法支付")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitAdvancing { userTexts() == listOf("订单无法支付") }
        settle()
        assertEquals(1, count("订单无法支付"))

        // an idle warning shows; the user's next message clears it on the stub and in the app
        stub.backend.agentIdleWarning(phone)
        compose.waitShown("您已较长时间未回复")
        compose.onNode(hasSetTextAction()).performTextInput("还在")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitAdvancing { repo().cachedTranscript()?.current?.idleWarningId == 0L }
        assertEquals(0L, conversation().getLong("idle_warning_id"))

        // 结束服务, confirmed: the stub closes the conversation and the page offers 召唤人工 again
        compose.onNodeWithText("结束服务").performClick()
        compose.waitShown("结束后将不能继续发送消息")
        compose.onAllNodesWithText("结束服务").onLast().performClick()
        compose.waitShown("召唤人工")
        assertEquals(3, conversation().getInt("state"))
        assertEquals("用户结束服务", conversation().getString("close_reason"))
    }
}
