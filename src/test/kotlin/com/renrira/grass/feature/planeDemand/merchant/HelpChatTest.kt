/*
 * Tests the merchant help chat at two levels. The first is the repository's merging and
 * per-account caching of chat records. The second is the help list page's unread badge, which a
 * WebSocket keeps up to date. The mock server's dispatcher upgrades requests to the help-list
 * socket path and answers every other request with a single help entry that has 2 unread messages.
 * When the page connects, the test keeps the server-side socket so it can push events. The
 * repository reads its account through a lambda, so changing the captured value switches which
 * cache is read.
 */
package com.renrira.grass.feature.planeDemand.merchant

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HelpChatTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Written on the mock server's thread when the socket opens and read by the test thread.
     * Volatile makes that write visible.
     */
    @Volatile private var socket: WebSocket? = null

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.endsWith("/help/list/ws") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    // Answers the client's close frame, so the close handshake completes when the
                    // page goes away.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
                else -> {
                    // The one help entry every list request returns. Its unread count of 2 is the
                    // badge the UI test waits for.
                    val help = JSONObject().put("id", 1).put("merchant_id", 7).put("merchant_name", "云端商旅")
                        .put("last_message", "你好").put("user_unread_count", 2)
                    MockResponse().setBody(JSONObject().put("code", 200)
                        .put("data", JSONObject().put("list", JSONArray().put(help)).put("page", 1).put("has_more", false)).toString())
                }
            }
        }
        server.start()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        SessionStore(context).token = "t1"
    }

    @After
    fun stop() {
        // Closes the server side of any socket still open before the server shuts down.
        socket?.close(1000, null)
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    @Test
    fun recordsMergeOnceAndAreKeptPerAccount() {
        // The repository calls the lambda on each access, so reassigning account later moves the
        // cache lookups to another account.
        var account = "u1"
        val repo = PlaneDemandRepository(ApiClient(context), context) { account }
        // A local send has a client id and no server id. Its confirmed form carries server id 5,
        // and the merchant's reply has id 6.
        val sending = PlaneDemandHelpRecord(clientMessageId = "c1", helpId = 1, source = 2, text = "在吗")
        val sent = sending.copy(id = 5)
        val reply = PlaneDemandHelpRecord(id = 6, helpId = 1, source = 1, text = "在的")
        // the socket's copy (no client id) may come before send_first's answer: one record stays
        var shown = repo.mergeAndCacheHelpRecords(1, emptyList(), listOf(sent.copy(clientMessageId = "")))
        // Both copies carry id 5, so they merge into one record, and the result keeps the copy
        // that has client id c1.
        shown = repo.mergeAndCacheHelpRecords(1, shown, listOf(sent, reply))
        assertEquals(listOf(sent, reply), shown)
        // an unconfirmed copy never replaces the confirmed one
        assertEquals(listOf(sent, reply), repo.mergeAndCacheHelpRecords(1, shown, listOf(sending)))
        assertEquals(listOf(sent, reply), repo.cachedHelpRecords(1))
        account = "u2"
        // Records cached under u1 are not visible to u2.
        assertEquals(emptyList<PlaneDemandHelpRecord>(), repo.cachedHelpRecords(1))
    }

    @Test
    fun unreadBadgeFollowsTheSocketAndClearsWhenOpened() {
        val api = ApiClient(context)
        val repo = PlaneDemandRepository(api, context) { "u1" }
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "list") {
                // The list page gets the same repository and ApiClient, so its cache can be
                // checked directly afterwards.
                composable("list") { PlaneDemandHelpListPage(nav, repo, api) }
                composable("planeDemand/help/{help}") { Text("会话页") }
            }
        }
        // Waits for the badge "2" from the list request and for the page's socket connection.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() && socket != null }
        // A message event for help 1 carries unread count 3 and new text. The page must show both
        // and write them into the cached list.
        socket!!.send(
            JSONObject().put("event_type", "message").put("help_id", 1).put("id", 9).put("text", "请确认")
                .put("source", 1).put("created_at", "2026-01-02 10:00:00").put("user_unread_count", 3).toString(),
        )
        compose.waitUntil(5_000) { compose.onAllNodesWithText("请确认").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3").assertExists()
        assertEquals(3, repo.cachedHelpList()!!.single().userUnreadCount)
        // Opening the conversation navigates to the help route and resets the cached unread count
        // to 0.
        compose.onNodeWithText("云端商旅").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("会话页").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, repo.cachedHelpList()!!.single().userUnreadCount)
    }
}
