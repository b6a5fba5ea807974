/*
 * Runs the invoice flows through the main activity on Robolectric, against a stub backend reached
 * over the app's own network client. Each test first builds a paid two-passenger order through the
 * repositories, outside the UI (paidOrder). It then opens the voucher list from the 我的 tab
 * (openInvoices) and taps through the screens. It checks both what the screens show and what the
 * stub stored, which it reads back per phone (invoices). paidOrder must run before openInvoices,
 * because the list is only loaded once the activity is recreated.
 */
package com.renrira.grass.jobs

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.expectToast
import com.renrira.grass.mainActivityRule
import com.renrira.grass.settleSheets
import com.renrira.grass.waitForText
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.confirmPayment
import stubs.quote
import java.time.LocalDate

/** The invoice jobs, from 我的 → 报销凭证 with a user logged in by phone and a paid order on the stub. */
@RunWith(RobolectricTestRunner::class)
class InvoiceJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    /**
     * RuleChain makes the stub rule wrap the compose rule: the stub starts before the activity is
     * launched and stops after the activity rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * The same number signs the user in, is the order's contact phone and is the key for reading
     * the stub's stored state.
     */
    private val phone = "13800138000"

    @After
    fun clearLeftovers() = clearAppLeftovers()

    /**
     * A paid order for 张三 and 李四, 上海 to 北京: published and bought through the app's repository,
     * quoted by the merchant (1200 + 50 a ticket) and paid through the payment provider's call.
     */
    private fun paidOrder(): String {
        // Signing in comes first, so the repository calls below are made as this user and the
        // order lands in this phone's state.
        stub.signIn(phone)
        val repo = PlaneDemandRepository(ApiClient(ApplicationProvider.getApplicationContext<Context>()), ApplicationProvider.getApplicationContext())
        return runBlocking {
            // The cast to RepoResult.Success throws if the stub refuses the demand, so the test
            // fails here rather than on a later screen. The departure date is ten days ahead, with
            // two adults on a domestic route.
            val demandNo = (repo.publish(JSONObject().put("dep_city_code", "SHA").put("dep_city_name", "上海").put("arr_city_code", "BJS").put("arr_city_name", "北京")
                .put("depart_date", LocalDate.now().plusDays(10).toString()).put("adult_count", 2).put("is_international", 0)) as RepoResult.Success).data
            // The quote is made on the stub directly, as the merchant would. With 1200 + 50 a
            // ticket, two adults come to 2500.
            val quoteNo = stub.backend.quote(demandNo)
            val passengers = JSONArray(listOf("张三", "李四").map { JSONObject().put("passenger_type", "ADULT").put("chinese_name", it).put("cert_type", 1) })
            // Buying takes the demand and quote numbers with both passengers and yields the order
            // number that the invoices are later matched against.
            val orderNo = (repo.buy(JSONObject().put("demand_no", demandNo).put("quote_no", quoteNo).put("passenger_list", passengers)
                .put("contact_name", "张三").put("contact_phone", phone)) as RepoResult.Success).data.orderNo
            // Only a paid order is offered for invoicing; this marks it paid on the stub's side.
            stub.backend.confirmPayment(orderNo)
            orderNo
        }
    }

    private fun openInvoices() {
        // Recreating the activity makes the screens load afresh after paidOrder changed the stub's
        // state behind the UI.
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("报销凭证")
        compose.onNodeWithText("报销凭证").performClick()
        // 待申请 is the tab of orders not yet invoiced, and the list opens on it.
        compose.waitForText("待申请")
    }

    /**
     * Copies the stub's invoice array into a list in stored order; it is empty until a submit
     * reaches the stub.
     */
    private fun invoices() = stub.backend.state(phone).getJSONArray("invoices").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun applyWholeOrderWithANewTitleFromTheSheetThenDetail() {
        val orderNo = paidOrder()
        openInvoices()
        compose.waitForText("张三、李四")
        // 2 tickets × (1200 + 50) = 2500, the whole order's amount.
        compose.onNodeWithText("¥2500").assertExists()
        // The first card's header starts below the list's top holder, clear of the title band.
        assertTrue(compose.onNodeWithText("机票").getBoundsInRoot().top >= 65.dp)
        compose.onNodeWithText("去开票").performClick()
        compose.waitForText("开票抬头")
        // No title yet: the sheet offers a new one, and comes back after it is saved.
        compose.onNodeWithText("请选择").performClick()
        compose.waitForText("选择发票抬头")
        compose.onNodeWithText("＋ 使用新报销凭证").performClick()
        compose.settleSheets()
        compose.waitForText("新增报销凭证抬头")
        compose.onNodeWithText("个人").performClick()
        // The name field is found by its placeholder, since it holds no text yet.
        compose.onNode(hasSetTextAction() and hasText("必填，个人姓名")).performTextInput("张三")
        compose.onNodeWithContentDescription("保存").performClick()
        compose.expectToast("添加成功")
        compose.waitForText("选择发票抬头")
        compose.onNodeWithText("张三").performClick()
        compose.settleSheets()
        compose.waitForText("个人")
        // The email field may sit below the fold, so it is scrolled into view before typing.
        compose.onNode(hasSetTextAction() and hasText("请输入电子邮箱")).performScrollTo().performTextInput("zs@example.com")
        compose.onNodeWithText("提交").performClick()
        compose.expectToast("申请成功")
        // The detail page shows the invoice; the stub holds it.
        compose.waitForText("发票详情")
        compose.waitForText("待开票")
        compose.onNodeWithText("票据总额  ¥2500").assertExists()
        val invoice = invoices().single()
        // The fee is held in hundredths: ¥2500 is stored as 250000. The header is the chosen
        // title's name, and state 1 matches the 待开票 shown on the detail page.
        assertEquals(listOf(orderNo, "张三", 250000L, "zs@example.com", "[1]", 1), listOf("order_no", "header", "fee", "email", "ps", "state").map(invoice::get))
        // Back on the list, the order has moved from 待申请 to 已申请, whose card opens the detail again.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("已申请")
        // With the whole order invoiced, no card is left offering 去开票.
        compose.onNodeWithText("去开票").assertDoesNotExist()
        compose.onNodeWithText("已申请").performClick()
        compose.waitForText("票据总额  ¥2500")
        compose.onNodeWithText("待开票").assertExists()
        compose.onNodeWithText("查看详情").performClick()
        compose.waitForText("发票详情")
        listOf("待开票", "上海 - 北京", "张三、李四", "张三", "电子普通发票x1张", "zs@example.com").forEach {
            // Each expected text is scrolled into view first, since the detail page can run past
            // the screen.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun applySplitPerPassengerAfterTheFormsChecks() {
        val orderNo = paidOrder()
        val common = CommonRepository(ApiClient(ApplicationProvider.getApplicationContext<Context>()))
        runBlocking {
            // The titles are saved through the repository rather than the form, so the sheet
            // already lists them.
            common.saveVoucher(VoucherInfo(category = 3, header = "王五"))
            common.saveVoucher(VoucherInfo(category = 1, header = "上海草木科技有限公司", taxIdentificationNumber = "91310000MA1FL0000X"))
        }
        openInvoices()
        compose.waitForText("去开票")
        compose.onNodeWithText("去开票").performClick()
        compose.waitForText("拆分开票 >")
        // The email, then the title, are checked before anything is sent.
        compose.onNodeWithText("提交").performClick()
        compose.expectToast("请输入电子邮箱")
        compose.onNode(hasSetTextAction() and hasText("请输入电子邮箱")).performScrollTo().performTextInput("zs@")
        compose.onNodeWithText("提交").performClick()
        compose.expectToast("邮箱格式错误")
        compose.onNode(hasSetTextAction() and hasText("zs@")).performTextInput("example.com")
        compose.onNodeWithText("提交").performClick()
        compose.expectToast("请选择发票抬头")
        // None of the three refused submits reached the stub.
        assertEquals(0, invoices().size)
        // Split: a title for each passenger, picked in the sheet.
        compose.onNodeWithText("拆分开票 >").performScrollTo().performClick()
        compose.waitForText("统一开票 >")
        listOf("张三" to "王五", "李四" to "上海草木科技有限公司").forEach { (passenger, title) ->
            compose.onNodeWithText(passenger).performScrollTo().performClick()
            compose.waitForText("选择发票抬头")
            compose.onNodeWithText(title).performClick()
            compose.onNodeWithContentDescription("关闭").performClick()
            compose.settleSheets()
        }
        // Split per passenger, each card carries half of 2500, that is 1200 + 50 = 1250.
        compose.onAllNodesWithText("金额:1250").assertCountEquals(2)
        compose.onNodeWithText("提交").performClick()
        compose.expectToast("申请成功")
        compose.waitForText("发票详情")
        // One invoice per passenger in the order they were picked, each 1250 stored as 125000.
        assertEquals(
            listOf("王五" to 125000L, "上海草木科技有限公司" to 125000L),
            invoices().map { it.getString("header") to it.getLong("fee") },
        )
        assertEquals(listOf(orderNo, orderNo), invoices().map { it.getString("order_no") })
        // Both passengers are invoiced, so the order has left 待申请; 已申请 lists both invoices.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("已申请")
        compose.onNodeWithText("去开票").assertDoesNotExist()
        compose.onNodeWithText("已申请").performClick()
        // Both split invoices must be listed before the layout checks below.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("票据总额  ¥1250").fetchSemanticsNodes().size == 2 }
        // The first card's top row is below the top holder; at the end the last card is clear of the tab switch.
        assertTrue(compose.onAllNodesWithText("申请日期", substring = true).onFirst().getBoundsInRoot().top >= 65.dp)
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(3)
        compose.waitForIdle()
        // The last card's bottom must stay above the top of the 待申请 tab switch after scrolling to
        // the end.
        assertTrue(compose.onAllNodesWithText("查看详情").onLast().getBoundsInRoot().bottom <= compose.onNodeWithText("待申请").getBoundsInRoot().top)
    }
}
