package com.renrira.grass.jobs

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.domain.common.IdentificationInfo
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.mainActivityRule
import com.renrira.grass.waitAdvancing
import com.renrira.grass.waitShown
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RebookPlanOffer
import stubs.confirmPayment
import stubs.offerRebookPlans
import stubs.quote
import stubs.ticketOrder
import java.time.Duration
import java.time.LocalDate

/**
 * Issue 13's jobs from MainActivity against the stub: publish, the demand list, cancel and reopen,
 * quotes, ordering, paying and the order detail's actions. The user is logged in by phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class DemandJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"

    @After
    fun clearLeftovers() {
        clearAppLeftovers()
        settle()
    }

    /** Logs in, lets [seed] prepare the stub, then starts over on 首页 with the privacy accepted. */
    private fun start(seed: () -> Unit = {}) {
        stub.signIn(phone)
        seed()
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
    }

    private fun awaitText(text: String) = compose.waitShown(text)

    private fun awaitGone(text: String) = compose.waitAdvancing { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Waits for a toast and for it to leave (a toast shown meanwhile would be dropped). */
    private fun awaitToast(text: String) {
        awaitText(text)
        awaitGone(text)
    }

    /** Lets a dismissed sheet leave (it blocks taps until then). */
    private fun settle() {
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
    }

    /** Job 1: the picker's hot cities, history, letter index and search; date, passengers, cabin, time window. */
    @Test
    fun publishDemand() {
        start()
        awaitText("需求列表")
        compose.onNodeWithContentDescription("发布需求").performClick()
        awaitText("出发地")
        compose.onNodeWithText("出发地").performClick()
        awaitText("热门城市")
        compose.onAllNodesWithText("北京")[0].performClick()
        settle()
        // the same city from the history: the page refuses it and sends nothing
        compose.onNodeWithText("目的地").performClick()
        awaitText("历史搜索")
        compose.onAllNodesWithText("北京")[1].performClick()
        settle()
        publishButton().performClick()
        awaitToast("出发地和目的地不能相同")
        assertEquals(0, stub.backend.state(phone).getJSONArray("demands").length())
        compose.onNodeWithText("目的地").performClick()
        awaitText("字母索引")
        compose.onNodeWithText("X").performClick()
        awaitText("厦门")
        compose.onNodeWithText("厦门").performClick()
        settle()
        compose.onNodeWithText("出发地").performClick()
        awaitText("热门城市")
        compose.onNode(hasSetTextAction()).performTextInput("浦东")
        awaitText("上海浦东")
        compose.onNodeWithText("上海浦东").performClick()
        settle()
        // the day after the default (tomorrow), in the same month
        val tomorrow = LocalDate.now().plusDays(1)
        val date = tomorrow.withDayOfMonth(if (tomorrow.dayOfMonth < 28) tomorrow.dayOfMonth + 1 else tomorrow.dayOfMonth - 1)
        compose.onNodeWithText("出发日期").performClick()
        awaitText("${date.dayOfMonth}日")
        compose.onNodeWithText("${date.dayOfMonth}日").performClick()
        settle()
        compose.onNodeWithText("确定").performClick()
        settle()
        compose.onNodeWithText("乘机人数").performClick()
        awaitText("12岁及以上")
        compose.onAllNodesWithText("＋")[0].performClick()
        compose.onNodeWithContentDescription("关闭").performClick()
        settle()
        compose.onNodeWithText("商务/头等").performClick()
        compose.onNodeWithText("09:00").performClick()
        awaitText("10 时")
        compose.onNodeWithText("10 时").performClick()
        settle()
        compose.onNodeWithText("确定").performClick()
        settle()
        publishButton().performClick()
        awaitText("暂无报价")
        compose.onNodeWithText("上海 → 厦门").assertExists()
        val demand = stub.backend.state(phone).getJSONArray("demands").getJSONObject(0)
        assertEquals(
            listOf("SHA", "PVG", "XMN", "$date", 2, 2, "10:00", "18:00", 10),
            listOf("dep_city_code", "dep_airport_code", "arr_city_code", "depart_date", "adult_count", "cabin_type", "time_start", "time_end", "status").map { demand.get(it) },
        )
        // back on 首页 the list shows it with its state
        compose.onNodeWithContentDescription("返回").performClick()
        awaitText("需求列表")
        awaitText("上海 → 厦门")
        compose.onNodeWithText("待报价").assertExists()
    }

    /** Job 2: 首页 pages the demands (10 a page), loads more at the end and refreshes on a pull. */
    @Test
    fun demandListPagesAndRefreshes() {
        lateinit var demandNos: List<String>
        start { demandNos = (1..12).map { publishViaApi("2027-01-%02d".format(it)) } }
        awaitText("2027-01-12")
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(9)
        compose.onNodeWithText("2027-01-03", substring = true).assertExists()
        compose.onNodeWithText("2027-01-02", substring = true).assertDoesNotExist()
        list.performTouchInput { swipeUp(startY = height * 0.7f, endY = height * 0.1f) }
        // the second page (2 demands) and the end footer come after the first 10
        compose.waitAdvancing { runCatching { list.performScrollToIndex(12) }.isSuccess }
        compose.onNodeWithText("没有更多需求了").assertExists()
        compose.onNodeWithText("2027-01-01", substring = true).assertExists()
        // a merchant quotes the newest; a pull at the top shows its new state
        stub.backend.quote(demandNos.last())
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown(startY = height * 0.2f, endY = height * 0.8f) }
        awaitText("报价中")
    }

    /** Job 3: cancel after confirming (list), then reopen it from the detail, and cancel the reopened one there. */
    @Test
    fun cancelAndReopenDemand() {
        lateinit var demandNo: String
        start { demandNo = publishViaApi("2027-02-01") }
        awaitText("2027-02-01")
        compose.onNodeWithText("撤销需求").performClick()
        awaitText("确认撤销需求吗？")
        compose.onNodeWithText("确认").performClick()
        settle()
        awaitToast("需求已撤销")
        awaitText("已撤销")
        assertEquals(50, demands().getJSONObject(0).getInt("status"))
        compose.onNodeWithText("2027-02-01", substring = true).performClick()
        awaitText("重开需求")
        compose.onNodeWithText("已撤销").assertExists()
        compose.onNodeWithText("重开需求").performClick()
        awaitToast("需求已重新打开")
        awaitText("待报价")
        val reopened = demands().getJSONObject(1)
        assertEquals(listOf(10, "2027-02-01"), listOf(reopened.getInt("status"), reopened.getString("depart_date")))
        assertEquals(demands().getJSONObject(0).getLong("id"), reopened.getLong("reopened_from_id"))
        assertTrue(reopened.getString("demand_no") != demandNo)
        // the reopened demand cancelled from the detail's bar
        compose.onNodeWithText("撤销需求").performClick()
        awaitText("确认撤销需求吗？")
        compose.onNodeWithText("确认").performClick()
        settle()
        awaitToast("需求已撤销")
        awaitText("重开需求")
        assertEquals(50, demands().getJSONObject(1).getInt("status"))
    }

    /** Job 4: the merchant's quote shows on the detail with its price; its detail shows segments, baggage, price items and rules. */
    @Test
    fun quotesAndQuoteDetail() {
        start { stub.backend.quote(publishViaApi("2027-03-01"), adultPrice = 980.0, adultTax = 60.0, merchantName = "蓝天票务", flightNo = "CA1501", airline = "中国国际航空") }
        awaitText("2027-03-01")
        compose.onNodeWithText("2027-03-01", substring = true).performClick()
        awaitText("蓝天票务")
        listOf("¥980", "中国国际航空 CA1501", "08:00 北京 北京首都国际机场 T2 → 10:15 上海 上海虹桥国际机场 T2", "有效", "报价中")
            .forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        compose.onNodeWithText("蓝天票务", substring = true).performClick()
        awaitText("报价详情")
        listOf("直飞", "北京 北京首都国际机场 T2", "上海 上海虹桥国际机场 T2", "中国国际航空  CA1501  经济舱  2h15m", "托运行李20KG", "手提行李5KG",
            "票价 ¥980  机建 ¥60  燃油 ¥0", "¥1040", "起飞前24小时内退票收取票面价30%手续费", "起飞前可免费改期一次，差价另补")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    /** Job 5: from a quote, one passenger from common information and one added, a common contact, the total → 去支付. */
    @Test
    fun placeOrder() {
        start {
            stub.backend.quote(publishViaApi("2027-04-01", adults = 2), adultPrice = 1000.0, adultTax = 50.0)
            seedCommonInfo()
        }
        awaitText("2027-04-01")
        compose.onNodeWithText("2027-04-01", substring = true).performClick()
        awaitText("云端商旅")
        compose.onNodeWithText("云端商旅", substring = true).performClick()
        awaitText("立即订票")
        compose.onNodeWithText("立即订票").performClick()
        awaitText("填写订单")
        awaitText("张三")
        // a second passenger added from the sheet (the page is built anew on return)
        compose.onNodeWithText("更多乘机人").performClick()
        awaitText("新增乘机人")
        compose.onNodeWithText("新增乘机人").performClick()
        settle()
        awaitText("新增出行人信息")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("王五")
        compose.onNodeWithText("请保持与证件一致").performClick()
        settle()
        "110101198505051238".forEach { compose.onNode(hasText(it.toString()) and !SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performClick() }
        compose.onNodeWithText("完成").performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        awaitText("王五")
        compose.onNodeWithText("张三", substring = true).performClick()
        compose.onNodeWithText("王五", substring = true).performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        compose.onNodeWithContentDescription("选择联系人").performClick()
        awaitText("李四")
        compose.onNodeWithText("李四", substring = true).performClick()
        settle()
        compose.onNodeWithText("¥2100").assertExists()
        compose.onNodeWithText("去支付").performClick()
        awaitText("支付中心")
        awaitText("支付剩余时间 29:")
        compose.onNodeWithText("¥2100.00").assertExists()
        val order = stub.backend.state(phone).getJSONArray("orders").getJSONObject(0)
        assertEquals(listOf(10, 2100.0, "李四", "13900139000"), listOf("status", "total_amount", "contact_name", "contact_phone").map { order.getJSONObject("order").get(it) })
        val passengers = order.getJSONArray("domestic_passengers")
        assertEquals(listOf("张三", "王五"), (0 until passengers.length()).map { passengers.getJSONObject(it).getString("chinese_name") })
        // Back on the form, which keeps its choices: the server names the unpaid order, which is
        // closed before the prompt's 去支付, so that places a new order with the form's contact.
        back()
        awaitText("填写订单")
        compose.onNodeWithText("去支付").performClick()
        awaitText("该需求已有待支付订单，是否继续支付？")
        val firstNo = order.getJSONObject("order").getString("order_no")
        runBlocking { PlaneDemandRepository(ApiClient(compose.activity), compose.activity) { SessionStore(compose.activity).token }.cancelOrder(firstNo) }
        compose.onAllNodesWithText("去支付")[1].performClick()
        awaitText("支付中心")
        val orders = stub.backend.state(phone).getJSONArray("orders")
        val second = (0 until orders.length()).map { orders.getJSONObject(it).getJSONObject("order") }.single { it.getString("order_no") != firstNo }
        assertEquals(listOf(10, "李四", "13900139000"), listOf("status", "contact_name", "contact_phone").map { second.get(it) })
    }

    /**
     * Job 6: from the list's 去支付, the pay center says no payment app is installed and nothing is
     * paid; once the provider confirms, the app reads pay_result_sse and shows 支付成功.
     */
    @Test
    fun payOrder() {
        stub.backend.eventWaitMillis = 300
        lateinit var orderNo: String
        start { orderNo = orderViaApi("2027-05-01") }
        awaitText("2027-05-01")
        compose.onNodeWithText("待支付").assertExists()
        compose.onNodeWithText("去支付").performClick()
        awaitText("支付中心")
        awaitText("支付剩余时间")
        compose.onNodeWithText("¥1250.00").assertExists()
        compose.onNodeWithText("确认支付").performClick()
        awaitToast("未安装支付宝")
        assertEquals(10, order(orderNo).getInt("status"))
        stub.backend.confirmPayment(orderNo)
        awaitText("支付成功")
        awaitText("查看订单")
        awaitText(orderNo)
        assertEquals(30, order(orderNo).getInt("status"))
    }

    /** Job 7 (unpaid): the order's state, itinerary, passengers, contact and records; cancel it; then contact the merchant. */
    @Test
    fun unpaidOrderDetail() {
        lateinit var orderNo: String
        start { orderNo = orderViaApi("2027-06-01") }
        openOrder("2027-06-01")
        listOf("待支付", "订单已提交：请在30分钟内完成支付", "北京 北京首都国际机场 T2", "上海 上海虹桥国际机场 T2", "张三", "成人  110101199001011237  待出票",
            "李四", "13900139000", orderNo, "¥1250.00").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("取消订单").performClick()
        awaitText("确认取消订单吗？")
        compose.onNodeWithText("确认").performClick()
        settle()
        awaitText("已取消")
        assertEquals(40, order(orderNo).getInt("status"))
        // the closed order leaves 联系商家, which opens the chat with the order's merchant
        compose.onNodeWithText("联系商家").performClick()
        awaitGone("订单详情")
        compose.onNodeWithText("云端商旅").assertExists()
    }

    /**
     * Job 7 (paid): apply to cancel a paid order; for a ticketed one extend receipt with a reason,
     * confirm receipt, and go to refund and rebook.
     */
    @Test
    fun paidOrderDetailActions() {
        lateinit var paid: String
        lateinit var ticketed: String
        start {
            paid = orderViaApi("2027-07-01")
            ticketed = orderViaApi("2027-07-02")
            listOf(paid, ticketed).forEach { stub.backend.confirmPayment(it) }
            stub.backend.ticketOrder(ticketed)
        }
        openOrder("2027-07-01")
        compose.onNodeWithText("取消订单").performClick()
        awaitText("订单已支付，取消需商家同意后原路退款。确认申请取消吗？")
        compose.onNodeWithText("确认").performClick()
        settle()
        awaitToast("取消申请已提交")
        awaitText("取消申请中")
        compose.onNodeWithText("商家处理中").assertExists()
        assertEquals(10, orderDetail(paid).getJSONArray("cancel_applies").getJSONObject(0).getInt("apply_status"))
        repeat(3) { back() }
        openOrder("2027-07-02")
        compose.onNodeWithText("延长收货").performClick()
        awaitText("其他原因")
        compose.onNodeWithText("其他原因").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("行程改期")
        compose.onNodeWithText("确认延长").performClick()
        settle()
        awaitToast("已延长收货")
        val extended = orderDetail(ticketed).getJSONArray("receipt_records").getJSONObject(0)
        assertEquals(listOf(2, 4, "行程改期"), listOf("action_type", "reason_type", "reason_text").map { extended.get(it) })
        compose.onNodeWithText("确认收货").performClick()
        awaitText("确认已完成出行并确认收货吗？")
        compose.onNodeWithText("确认").performClick()
        settle()
        awaitText("已确认收货")
        assertEquals(1, order(ticketed).getInt("is_receipt_confirmed"))
        compose.onNodeWithText("我要退票").performClick()
        awaitText("申请退票")
        back()
        // without the merchant's plans 更改行程 asks to contact the merchant; with plans it opens the application
        compose.onNodeWithText("更改行程").performClick()
        awaitText("商家暂未提供改签方案，请联系商家沟通改签。")
        compose.onNode(hasText("联系商家") and hasAnySibling(hasText("商家暂未提供改签方案", substring = true))).performClick()
        settle()
        awaitGone("订单详情")
        compose.onNodeWithText("云端商旅").assertExists()
        back()
        stub.backend.offerRebookPlans(ticketed, listOf(RebookPlanOffer("2027-07-03 08:00", "2027-07-03 10:15")))
        compose.onNodeWithText("更改行程").performClick()
        awaitText("申请改签")
    }

    private fun back() {
        compose.onAllNodesWithContentDescription("返回")[0].performClick()
        settle()
    }

    private fun orderDetail(orderNo: String) = stub.backend.state(phone).getJSONArray("orders").let { orders ->
        (0 until orders.length()).map { orders.getJSONObject(it) }.first { it.getJSONObject("order").getString("order_no") == orderNo }
    }

    /** 首页 → the demand → its quote → 前往订单. */
    private fun openOrder(date: String) {
        awaitText(date)
        compose.onNodeWithText(date, substring = true).performClick()
        awaitText("云端商旅")
        compose.onNodeWithText("云端商旅", substring = true).performClick()
        awaitText("前往订单")
        compose.onNodeWithText("前往订单").performClick()
        awaitText("订单详情")
        awaitText("订单信息")
    }

    /** The stub's order as the app's order_detail reads it. */
    private fun order(orderNo: String) = stub.backend.state(phone).getJSONArray("orders").let { orders ->
        (0 until orders.length()).map { orders.getJSONObject(it).getJSONObject("order") }.first { it.getString("order_no") == orderNo }
    }

    /** A quoted demand for [date] ordered for 张三 with contact 李四 through the app's repository; returns the order number. */
    private fun orderViaApi(date: String): String {
        val demandNo = publishViaApi(date)
        val quoteNo = stub.backend.quote(demandNo)
        return runBlocking {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val repo = PlaneDemandRepository(ApiClient(context), context) { SessionStore(context).token }
            val passenger = JSONObject().put("passenger_type", "ADULT").put("cert_type", 1).put("cert_no", "110101199001011237").put("chinese_name", "张三")
            val body = JSONObject().put("demand_no", demandNo).put("quote_no", quoteNo).put("contact_name", "李四").put("contact_phone", "13900139000")
                .put("passenger_list", JSONArray().put(passenger))
            (repo.buy(body) as RepoResult.Success).data.orderNo
        }
    }

    /** A common passenger 张三 (ID card) and a common contact 李四, saved through the app's repository. */
    private fun seedCommonInfo() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val repo = CommonRepository(ApiClient(context)) { SessionStore(context).token }
        repo.savePassenger(PassengerInfo(name = "张三", birthday = "1990-01-01", sex = 1, identifications = listOf(IdentificationInfo(1, "110101199001011237"))), true)
        repo.saveContact(ContactInfo(name = "李四", phone = "13900139000"))
    }

    private fun demands() = stub.backend.state(phone).getJSONArray("demands")

    /** Publishes a Beijing → Shanghai demand for [date] through the app's repository; returns its number. */
    private fun publishViaApi(date: String, adults: Int = 1): String = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val repo = PlaneDemandRepository(ApiClient(context), context) { SessionStore(context).token }
        val body = JSONObject().put("dep_city_code", "BJS").put("dep_city_name", "北京").put("arr_city_code", "SHA")
            .put("arr_city_name", "上海").put("depart_date", date).put("adult_count", adults).put("cabin_type", 1)
            .put("time_start", "09:00").put("time_end", "18:00")
        (repo.publish(body) as RepoResult.Success).data
    }

    private fun publishButton() = compose.onNode(hasText("发布需求") and hasClickAction())
}
