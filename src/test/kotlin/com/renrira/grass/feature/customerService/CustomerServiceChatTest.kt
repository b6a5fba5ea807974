/*
 * Tests the customer-service chat helpers, which take a conversation id, a repository and Compose
 * state holders and change that state. handleCustomerServiceSocketEvent applies one socket frame's
 * JSON to the message list, visible count, conversation list and snapshot. syncMessages pages
 * missed messages in from the server. The state holders are fields shared by both tests, starting
 * with active conversation 5 as the snapshot and no further pages; each test builds its repository
 * against a mock server, whose address system property stop clears.
 */
package com.renrira.grass.feature.customerService

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CustomerServiceChatTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Conversation 5, which every helper call below is scoped to.
     */
    private val active = CustomerServiceConversation(id = 5, state = CustomerServiceConversation.STATE_ACTIVE)
    private val conversations = mutableStateOf(listOf(active))
    private val snapshot = mutableStateOf<CustomerServiceConversationSnapshot?>(CustomerServiceConversationSnapshot(active, 0))
    private val hasMore = mutableStateOf(false)

    @After
    fun stop() {
        // The state writes above queue Compose's apply-notification task on the main looper once
        // an earlier test has started Compose; run it before Robolectric resets the looper, or
        // later Compose tests never get idle.
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    /**
     * Starts the server, so a test may call this only once; the trailing lambda hands the
     * repository a fixed string.
     */
    private fun repository(): CustomerServiceRepository {
        server.start()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return CustomerServiceRepository(ApiClient(context), context) { "13800000000" }
    }

    /**
     * Builds a message in the server's snake_case JSON shape; its text is m followed by seq.
     */
    private fun message(id: Long, seq: Long, conversation: Long = 5) =
        JSONObject().put("id", id).put("conversation_id", conversation).put("seq", seq).put("text", "m$seq")

    @Test
    fun socketFramesMergeOnceAndCarryTheIdleWarning() {
        val repo = repository()
        // Message 1 came from the server; -9 is a failed local message with client id c1, waiting
        // for its server copy.
        val messages = mutableStateOf(
            listOf(
                CustomerServiceMessage(id = 1, conversationId = 5, seq = 1, text = "你好"),
                CustomerServiceMessage(id = -9, conversationId = 5, clientMessageId = "c1", senderType = 2, text = "在吗", deliveryState = "failed"),
            ),
        )
        // Count of shown messages; the idle-warning frame below raises it from 2 to 3 when its
        // notice joins.
        val visible = mutableStateOf(2)
        // Wraps data in a frame with an event and conversation id, serialises it, and passes it to
        // the handler for conversation 5.
        fun frame(event: String, data: JSONObject?, conversation: Long = 5) = handleCustomerServiceSocketEvent(
            5, repo, messages, visible, conversations, snapshot, hasMore,
            JSONObject().put("event", event).put("conversation_id", conversation).put("data", data).toString(),
        )

        // the server copy of the failed message replaces it in place, and a repeat adds nothing
        val sent = message(2, 2).put("client_message_id", "c1").put("sender_type", 2).put("text", "在吗")
        // Matched on client_message_id c1, so -9 becomes id 2 and its state goes from failed to
        // sent.
        frame("message.created", sent)
        frame("message.created", sent)
        // frames for another conversation, and frames without data, are dropped
        frame("message.created", message(3, 1, conversation = 9), conversation = 9)
        frame("message.created", null)
        // Only ids 1 and 2 remain: the repeat, the conversation-9 frame and the frame without data
        // left the list unchanged.
        assertEquals(listOf(1L, 2L), messages.value.map { it.id })
        assertEquals("sent", messages.value[1].deliveryState)

        // the idle warning updates the conversation and brings its notice into the window
        val warned = active.toJson().put("idle_warning_id", 77).put("idle_deadline_at", "2026-01-01 10:05:00")
        // The frame carries the updated conversation and a sender-type 3 notice, id 4 with seq 3.
        frame("conversation.idle_warning_started", JSONObject().put("conversation", warned).put("message", message(4, 3).put("sender_type", 3)))
        // Both the conversation list and the snapshot take the new warning id and deadline.
        assertEquals(77L, conversations.value.single().idleWarningId)
        assertEquals("2026-01-01 10:05:00", snapshot.value?.conversation?.idleDeadlineAt)
        assertEquals(listOf(1L, 2L, 4L), messages.value.map { it.id })
        assertEquals(3, visible.value)
        // The plain conversation JSON resets the warning id to 0, but the notice stays in the
        // list.
        frame("conversation.idle_warning_canceled", JSONObject().put("conversation", active.toJson()))
        assertEquals(0L, snapshot.value?.conversation?.idleWarningId)
        assertEquals(3, messages.value.size)

        // an ended conversation stops sending
        frame("conversation.ended", active.toJson().put("state", CustomerServiceConversation.STATE_CLOSED))
        // A closed state sets the snapshot to null.
        assertNull(snapshot.value)
    }

    @Test
    fun syncResumesAfterThisConversationsHighestSeqAndPagesWhileFull() = runBlocking {
        val repo = repository()
        // Conversation 5 is at seq 2; the seq-40 message belongs to conversation 6 and must not
        // move the resume point.
        val messages = mutableStateOf(
            listOf(
                CustomerServiceMessage(id = 1, conversationId = 5, seq = 2),
                CustomerServiceMessage(id = 50, conversationId = 6, seq = 40),
            ),
        )
        // Seqs 3 to 502 make 500 messages, a full page at limit 500, with ids 100 to 599, so the
        // sync asks again after seq 502; id 600 below does not collide.
        val fullPage = JSONArray().apply { (3L..502L).forEach { put(message(it + 97, it)) } }
        server.enqueue(MockResponse().setBody(JSONObject().put("code", 200).put("data", fullPage).toString()))
        server.enqueue(MockResponse().setBody(JSONObject().put("code", 200).put("data", JSONArray().put(message(600, 503))).toString()))

        syncMessages(repo, messages, mutableStateOf(2), conversations, snapshot, hasMore, 5)

        assertEquals("/grass-customService/v1/user/support/conversations/5/messages?after_seq=2&limit=500", server.takeRequest().path)
        assertEquals("/grass-customService/v1/user/support/conversations/5/messages?after_seq=502&limit=500", server.takeRequest().path)
        // The second page holds one message, which is short of 500, so paging stops after two
        // requests.
        assertEquals(2, server.requestCount)
        // 2 existing + 500 + 1 = 503 messages, all with distinct ids, so no page was merged twice.
        assertEquals(503, messages.value.size)
        assertEquals(503, messages.value.map { it.id }.toSet().size)
    }
}
