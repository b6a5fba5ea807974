/*
 * Covers invoice amounts in fen and yuan, and the split-invoice flow on the apply page. The first
 * test checks CanInvoiceInfo parsing and its route round trip. The second renders the apply page
 * inside a NavHost that also has a detail route, and answers every request from a path-keyed mock
 * dispatcher. It then assigns a voucher title to one passenger in the split sheet, submits, and
 * inspects the captured apply body. The toast, the backend property and the server are reset after
 * each test.
 */
package com.renrira.grass.feature.invoice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.design.GrassBottomSheetHost
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.InvoiceInfo
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InvoiceSplitAndAmountTest {
    // The page's coroutines resume on the main thread, as in the app: navigation after a submit
    // must run there.
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)
    private val server = MockWebServer()
    /**
     * Bodies of apply requests, appended by the dispatcher on the server's thread and read once
     * the detail page appears.
     */
    private val applied = mutableListOf<JSONObject>()

    @After
    fun stop() {
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    @Test
    fun canInvoiceReadsTicketYuanAndRecordFen() {
        // A ticket's total_price is in yuan; a record's own price is in fen and wins.
        val ticket = JSONObject().put("plane_domestic_ticket", JSONObject().put("total_price", "128.5"))
        // 128.5 yuan × 100 = 12850 fen, shown with two decimals.
        assertEquals(12850, CanInvoiceInfo.fromJson(ticket).priceFen)
        assertEquals("¥128.50", CanInvoiceInfo.fromJson(ticket).priceText)
        // The JSON is copied before price is put, so ticket itself is not changed; the record's
        // 9900 then overrides the ticket's 12850.
        val record = CanInvoiceInfo.fromJson(JSONObject(ticket.toString()).put("price", 9900))
        assertEquals(9900, record.priceFen)
        // The list hands the record to the apply page through the route, in fen.
        assertEquals(record, CanInvoiceInfo.fromRouteArg(record.toRouteArg()))
        // Whole yuan drop the decimals; any other amount keeps two.
        assertEquals("120", invoiceYuanText(120.0))
        assertEquals("99.50", invoiceYuanText(99.5))
    }

    @Test
    fun splitOffersOnlyPassengersNotYetInvoicedAndSumsTheAssignedOnes() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // A single dispatcher answers every request by exact path, wrapping the data in a code-200
        // envelope; an unknown path gets an empty object.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // hasApplyDetail lists passenger 9 inside a split string, which marks that
                // passenger as already invoiced.
                val data = when (request.path) {
                    "/grass-trip/v1/reimbursementVoucher/list" -> """{"list":[{"id":3,"category":1,"header":"ACME","number":"91X"}]}"""
                    "/grass-trip/v1/plane_domestic/byOrderNo" -> """{"passenger_ticket":[{"id":7,"name":"张三","final_price":"300"},{"id":8,"name":"李四","final_price":"250.5"},{"id":9,"name":"王五","final_price":"100"}]}"""
                    "/grass-trip/v1/invoice/hasApplyDetail" -> """{"list":[{"split":"{\"id\":9}"}]}"""
                    "/grass-trip/v1/invoice/apply" -> {
                        applied += JSONObject(request.body.readUtf8())
                        """{"order_no":"N1","fee":30000,"state":1,"header":"ACME","email":"a@b.cn"}"""
                    }
                    else -> "{}"
                }
                return MockResponse().setBody("""{"code":200,"data":$data}""")
            }
        }
        server.start()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        val repo = CommonRepository(ApiClient(context))
        // 65050 fen is the whole order: 300 + 250.5 + 100 = 650.50 yuan.
        val canInvoice = CanInvoiceInfo(id = 11, source = 1, orderNo = "N1", priceFen = 65050)
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "apply") {
                composable("apply") { InvoiceApplyPage(nav, repo, canInvoice) }
                // The apply page navigates here after a submit, passing the invoice as a route
                // argument.
                composable("invoice/detail/{invoice}") {
                    InvoiceDetailPage(nav, InvoiceInfo.fromRouteArg(it.arguments?.getString("invoice").orEmpty()))
                }
            }
            // Hosts the bottom sheets the page opens, such as the split sheet that is closed below
            // with 关闭.
            GrassBottomSheetHost()
        }

        // One title for the whole order: the order's price, from fen.
        compose.onNodeWithText("650.50").assertExists()
        // The split entry shows only after the page's requests return, so the test waits for it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("拆分开票 >").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("拆分开票 >").performSemanticsAction(SemanticsActions.OnClick)
        // 王五 already has an invoice; with no title assigned the amount is 0.
        compose.onNodeWithText("张三").assertExists()
        compose.onNodeWithText("李四").assertExists()
        compose.onNodeWithText("王五").assertDoesNotExist()
        // No passenger has a title yet, so the amount is 0.
        compose.onNodeWithText("0").assertExists()

        // Selects 张三, then the ACME title taken from the voucher list, then closes the sheet.
        compose.onNodeWithText("张三").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("ACME").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("关闭").performSemanticsAction(SemanticsActions.OnClick)
        // Lets the sheet close and the amount recompute before it is read.
        compose.waitForIdle()
        // Only 张三 has a title, so only his yuan price counts.
        compose.onNodeWithText("300").assertExists()

        // The email is the page's only text field.
        compose.onNode(hasSetTextAction()).performTextInput("a@b.cn")
        compose.onNodeWithText("提交").performSemanticsAction(SemanticsActions.OnClick)
        // The detail page appears only after a successful apply has navigated on the main thread.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("发票详情").fetchSemanticsNodes().isNotEmpty() }
        val body = applied.single()
        assertEquals(11L, body.getJSONArray("can_invoice_id").getLong(0))
        assertEquals(true, body.getBoolean("is_split"))
        val split = body.getJSONArray("split_plane_ticket")
        // Only passenger 7 is sent, paired with voucher 3; passenger 8 was left without a title.
        assertEquals(1, split.length())
        assertEquals(7L, split.getJSONObject(0).getLong("passenger_id"))
        assertEquals(3L, split.getJSONObject(0).getLong("invoice_head_id"))
        // The detail page shows 待开票 for the returned state 1.
        compose.onAllNodesWithText("待开票").onFirst().assertExists()
    }
}
