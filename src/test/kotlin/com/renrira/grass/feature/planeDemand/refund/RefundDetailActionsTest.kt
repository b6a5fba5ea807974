/*
 * Checks which bottom-bar actions the refund detail page offers for each refund state. The mock
 * server reads refund_no from each request body and answers with that refund's initiator, status,
 * merchant status and user status from a fixed table, always with an amount of 80. The page is
 * composed once. Each check changes the refund number state, which makes the page load another
 * refund. The check then waits for the new number to appear before collecting the action labels on
 * screen.
 */
package com.renrira.grass.feature.planeDemand.refund

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
class RefundDetailActionsTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()

    // refund_no → initiator_type, refund_status, merchant_status, user_status
    private val refunds = mapOf(
        "RF1" to listOf(1, 0, 1, 0),
        "RF2" to listOf(1, 101, 2, 0),
        "RF3" to listOf(1, 0, 0, 0),
        "RF4" to listOf(1, 1, 1, 1),
        "RF5" to listOf(2, 0, 0, 0),
        "RF6" to listOf(1, 103, 0, 0),
    )

    @Before
    fun start() {
        // getValue throws for a number not in the table, so a request for any other refund fails
        // the dispatch.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val no = JSONObject(request.body.readUtf8()).optString("refund_no")
                val (initiator, status, merchant, user) = refunds.getValue(no)
                val refund = JSONObject().put("refund_no", no).put("initiator_type", initiator).put("refund_status", status)
                    .put("merchant_status", merchant).put("user_status", user).put("refund_amount", 80)
                return MockResponse().setBody(JSONObject().put("code", 200).put("data", JSONObject().put("refund", refund)).toString())
            }
        }
        server.start()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    @Test
    fun bottomBarOffersTheActionsOfTheRefundState() {
        val repo = PlaneDemandRepository(ApiClient(context), context)
        // Changing this state recomposes the page with another number, which starts a new load.
        var refundNo by mutableStateOf("RF1")
        compose.setContent { PlaneDemandRefundDetailPage(rememberNavController(), repo, refundNo) }
        val actions = listOf("拒绝", "同意", "重新发起", "取消退票")
        fun shownFor(no: String): List<String> {
            refundNo = no
            // Seeing the number on screen means the new refund has loaded, so labels left from the
            // previous refund are not read.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(no).fetchSemanticsNodes().isNotEmpty() }
            return actions.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        // the amount to confirm excludes cancelling
        assertEquals(listOf("拒绝", "同意"), shownFor("RF1"))
        // Status 101 with merchant status 2, a rejection, offers only resubmitting.
        assertEquals(listOf("重新发起"), shownFor("RF2"))
        // Neither side has answered yet, so only the user's cancel is available.
        assertEquals(listOf("取消退票"), shownFor("RF3"))
        // offered even once the ticket is refunded; the tap then explains why it cannot
        assertEquals(listOf("取消退票"), shownFor("RF4"))
        // not for a refund the merchant started, nor once cancelled
        assertEquals(emptyList<String>(), shownFor("RF5"))
        // Status 103 is a cancelled refund, which leaves no actions.
        assertEquals(emptyList<String>(), shownFor("RF6"))
    }
}
