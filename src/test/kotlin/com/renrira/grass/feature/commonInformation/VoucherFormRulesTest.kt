/*
 * Drives the voucher form through Compose under Robolectric, against a mock server. It taps save
 * under each category to read the toast each rule shows, then checks the single request that a
 * valid save sends. The toast is one shared value, so each read dismisses it, and the @Before
 * clears any toast left over. The backend address is a system property that points at the mock
 * server and is cleared after the test.
 */
package com.renrira.grass.feature.commonInformation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.feature.commonInformation.voucher.VoucherFormPageV2
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoucherFormRulesTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = MockWebServer()

    @Before
    fun noToastLeft() {
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
    }

    @After
    fun stop() {
        // Cleared so that later tests in the same JVM do not keep this server's address.
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    /** Taps 保存 and returns the toast it shows. */
    private fun save(): String? {
        compose.onNodeWithContentDescription("保存").performClick()
        // Saving runs asynchronously, so the toast is awaited for up to five seconds; if none
        // appears, waitUntil fails the test.
        compose.waitUntil(5_000) { GrassToast.message.value != null }
        return GrassToast.message.value?.also { GrassToast.dismiss(it.id) }?.text
    }

    @Test
    fun categoryRulesAndTheSavedRequest() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Gives the active network the internet capability, so the shadowed connectivity manager
        // reports a connection.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        server.start()
        // Points the backend at the mock server before the repository and page are created.
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        val repo = CommonRepository(ApiClient(context))
        // Starts as an 企业 title with VAT on and an email, so the first save stops at the tax
        // number.
        val initial = VoucherInfo(category = 1, header = "ACME", valueAddedTax = true, email = "fin@acme.cn")
        compose.setContent { VoucherFormPageV2(rememberNavController(), repo, initial, isEdit = false) }

        // 企业 needs the tax number.
        assertEquals("请输入税号", save())
        // 非企业性单位 may leave it out, but a VAT invoice needs the company fields.
        compose.onNodeWithText("非企业性单位").performClick()
        assertEquals("请输入公司地址", save())
        // 个人 needs neither and turns VAT off; the email read from the server is sent back.
        compose.onNodeWithText("个人").performClick()
        // Two responses are queued so that a second request, if the double tap sent one, would
        // still be answered and show up in the count. Each is delayed 500 ms so the second tap
        // lands while the first save is still running.
        repeat(2) {
            server.enqueue(MockResponse().setBody("""{"code":200,"data":{"id":7,"category":3,"header":"ACME"}}""").setBodyDelay(500, TimeUnit.MILLISECONDS))
        }
        // A second tap while the save is running sends nothing.
        compose.onNodeWithContentDescription("保存").performClick()
        // save() taps once more, then waits for the success toast.
        assertEquals("添加成功", save())
        // Waits past both 500 ms delays so that any second request would have arrived before the
        // count is read.
        Thread.sleep(1_000)
        assertEquals(1, server.requestCount)
        val request = server.takeRequest()
        assertEquals("/grass-trip/v1/reimbursementVoucher/save", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals(3, body.getInt("category"))
        assertEquals("ACME", body.getString("header"))
        // This is false because choosing 个人 turned VAT off, although the initial voucher had it
        // on.
        assertEquals(false, body.getBoolean("value_added_tax"))
        assertEquals("fin@acme.cn", body.getString("email"))
    }
}
