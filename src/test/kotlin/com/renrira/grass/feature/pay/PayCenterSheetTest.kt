/*
 * Renders the pay-center sheet for order P1 against a mock server and checks that the paid
 * callback fires exactly once, and only after the result stream reports 30. The dispatcher serves
 * order info with a close time ten minutes ahead, plus a result stream whose single event is 10
 * until providerConfirmed is set and 30 after it. With no payment app installed, tapping confirm
 * only shows a toast.
 */
package com.renrira.grass.feature.pay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PayCenterSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()
    /**
     * Flipped mid-test to change what the stream endpoint returns; it is atomic because the server
     * thread reads it.
     */
    private val providerConfirmed = AtomicBoolean(false)

    @After
    fun stop() {
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    @Test
    fun onlyAPaidStatusFromTheResultStreamCountsAsPaid() {
        // In seconds, 600 ahead, so the countdown starts near ten minutes and soon reads 09:xx.
        val closeAt = System.currentTimeMillis() / 1000 + 600
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.endsWith("/order_info") ->
                    MockResponse().setBody("""{"code":200,"data":{"order_no":"P1","state":1,"amount":12345,"close_at":$closeAt}}""")
                // Each request gets one SSE data event, 10 before confirmation and 30 after, and
                // then the response ends.
                request.path!!.endsWith("/pay_result_sse") ->
                    MockResponse().setBody("data:${if (providerConfirmed.get()) 30 else 10}\n\n")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        // The activity serves as the context because PaymentManager also needs it as the activity.
        val context: Context = compose.activity
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val api = ApiClient(context)
        // Counts calls of the paid callback, the trailing lambda.
        val paid = AtomicInteger()
        compose.setContent {
            PayCenterSheetContent(PaymentManager(compose.activity, api), PlaneDemandRepository(api, context), "P1", 123.45, "demand", "P1", {}) {
                paid.incrementAndGet()
            }
        }
        // The amount of 123.45 passed in is shown with the yuan sign and two decimals.
        compose.onNodeWithText("¥123.45").assertExists()
        // A substring match, because the seconds keep changing; only the 09: prefix is checked.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("支付剩余时间 09:") > 0 }

        // no payment app under Robolectric: the sheet says so and nothing counts as paid
        compose.onNodeWithText("确认支付").performClick()
        compose.waitUntil(5_000) { GrassToast.message.value?.text == "未安装支付宝" }
        // Advances the Compose clock by 3.3 s so any timed work runs while the stream still says
        // 10.
        repeat(3) { compose.mainClock.advanceTimeBy(1_100) }
        assertEquals(0, paid.get())

        // the provider confirms: the result stream reports 30 and the sheet calls back once
        providerConfirmed.set(true)
        // Advances the clock inside the wait so timed work keeps running until the callback fires.
        compose.waitUntil(5_000) {
            compose.mainClock.advanceTimeBy(1_100)
            paid.get() == 1
        }
        // Further ticks after confirmation must not trigger the callback again.
        repeat(3) { compose.mainClock.advanceTimeBy(1_100) }
        assertEquals(1, paid.get())
    }

    /**
     * Counts the nodes whose text contains the given substring, for use as a condition inside
     * waitUntil.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size
}
