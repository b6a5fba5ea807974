/*
 * Runs the after-sale flows through MainActivity against StubBackendRule: refunds, rebooks, paying
 * a rebook difference and the merchant chat. ticketedOrder builds each order out of sight: the
 * app's PlaneDemandRepository publishes and buys the demand, while the stub quotes, confirms
 * payment and tickets it. openOrder then walks the UI from a recreated activity to that order.
 * Between UI steps the stub acts for the merchant, and resume makes the open page reload to show
 * the change. idle advances the main looper's clock by 100 ms at a time, so delays, toasts and
 * sheet exits move only as the test steps. see and await poll with a wall-clock limit, and
 * assertions read the stub's JSON state for this phone.
 */
package com.renrira.grass.jobs

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.clearAppLeftovers
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.mainActivityRule
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RebookPlanOffer
import stubs.advanceRefund
import stubs.confirmPayment
import stubs.merchantReply
import stubs.offerRebookPlans
import stubs.quote
import stubs.rejectRefund
import stubs.setRefundAmount
import stubs.ticketOrder
import java.time.Duration
import java.time.LocalDate

/** Refunds, rebooks and the merchant chat (issue 14), from MainActivity against the stub, on a ticketed order. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class AfterSaleJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * lazy, so the repository and its ApiClient are built on first use inside a test, after the
     * rule chain has started the stub.
     */
    private val repo by lazy { PlaneDemandRepository(ApiClient(context), context) }
    /**
     * Ten days ahead. The demand's depart_date and every rebook plan's times are built from it.
     */
    private val departDate = LocalDate.now().plusDays(10)

    /** Lets sheets and toasts leave the process-wide managers, so none reaches the next test. */
    @After
    fun settle() {
        clearAppLeftovers()
        // Five idle rounds advance the looper 500 ms.
        repeat(5) { idle() }
    }

    @Test
    fun applyForRefundThenAgreeToTheAmount() {
        ticketedOrder("张三")
        openOrder()
        tap("我要退票")
        see("张三")
        tap("张三")
        tap("航班取消")
        tap("提交退票申请")
        see("待审核")
        // refund() reads the stub's state again on each call. The first refund of the first order
        // is the one just applied for.
        val refundNo = refund().getString("refund_no")
        // Tapping 航班取消 stores refund_reason 3.
        assertEquals(3, refund().getInt("refund_reason"))
        assertTrue(refund().getString("passenger_list").contains("张三"))
        compose.onAllNodesWithText(refundNo)[0].assertExists()

        // The stub fills in the merchant's amounts, and the open page shows them only once resume
        // reloads it.
        stub.backend.setRefundAmount(refundNo, 1000.0, 250.0)
        resume()
        see("待确认金额")
        tap("同意")
        see("确认同意该退款金额吗？")
        // tapLast hits the confirm dialog's 同意 rather than the page's.
        tapLast("同意")
        see("商家退票中")
        assertEquals(1, refund().getInt("user_status"))

        // Three stub advances take refund_status to 3, which the reloaded page shows as 退款成功.
        repeat(3) { stub.backend.advanceRefund(refundNo) }
        resume()
        see("退款成功")
        assertEquals(3, refund().getInt("refund_status"))
    }

    @Test
    fun refundDetailFollowsTheMerchantAndTheUsersReplies() {
        val orderNo = ticketedOrder("张三")
        // The refund is applied for through the repository, with reason 1 and the order's
        // passengers. After the stub sets an amount, the order page opens with the refund already
        // at 待确认金额.
        val refundNo = runBlocking {
            val detail = (repo.orderDetail(orderNo) as RepoResult.Success).data
            (repo.refundApply(orderNo, detail.demand.demandNo, detail.quote.quoteNo, 1, detail.passengers) as RepoResult.Success).data
        }
        stub.backend.setRefundAmount(refundNo, 800.0, 450.0, "扣除手续费")
        openOrder()
        // A substring match finds the order page's refund row by the start of its text.
        tap(compose.onNodeWithText("退票 待确认金额", substring = true))
        see("待确认金额")
        compose.onNodeWithText("商家已同意并填写退款金额").assertExists()
        scrollTo("备注记录")
        see("扣除手续费")

        tap("拒绝")
        see("拒绝理由")
        compose.onNode(hasSetTextAction()).performTextInput("金额太少")
        tap("提交拒绝")
        see("金额太少")
        // Rejecting the amount with a reason sets user_status to 2.
        assertEquals(2, refund().getInt("user_status"))

        // After the stub rejects, 重新发起 and its confirmation reset refund_status and
        // merchant_status to 0.
        stub.backend.rejectRefund(refundNo, "不符合退票条件")
        resume()
        see("重新发起")
        compose.onNodeWithText("退票失败").assertExists()
        tap("重新发起")
        tapLast("重新发起")
        see("取消退票")
        assertEquals(0, refund().getInt("refund_status"))
        assertEquals(0, refund().getInt("merchant_status"))

        tap("回复")
        compose.onNode(hasSetTextAction()).performTextInput("请尽快处理")
        tap("回复商家")
        see("请尽快处理")
        // The reply lands in the refund's remark_records on the stub.
        assertTrue(refund().getString("remark_records").contains("请尽快处理"))

        tap("取消退票")
        see("确认取消退票申请吗？")
        tapLast("取消退票")
        see("退票已取消")
        // Cancelling leaves refund_status at 103.
        assertEquals(103, refund().getInt("refund_status"))
    }

    @Test
    fun applyForRebookThenConfirmAFreePlan() {
        // Two passengers, so the rebook page asks which one to rebook.
        val orderNo = ticketedOrder("张三", "李四")
        // 更改行程 opens the application once the merchant has offered plans on the order.
        stub.backend.offerRebookPlans(orderNo, listOf(RebookPlanOffer("$departDate 12:00", "$departDate 14:15")), passengerIds = listOf(passengerId("张三")))
        openOrder()
        tap("更改行程")
        see("李四")
        // 李四 has no plan offered, so the new application is the one whose passenger_list contains
        // 李四.
        tap("李四")
        tap("出发日期")
        see("确定")
        tap("确定")
        // Both pickers are confirmed at their opening values. The row's text list ends with the
        // value shown, which target_condition must match.
        val chosenDate = compose.onNodeWithText("出发日期").fetchSemanticsNode().config[SemanticsProperties.Text].last().text
        tap("最早出发")
        see("确定")
        tap("确定")
        val chosenStart = compose.onNodeWithText("最早出发").fetchSemanticsNode().config[SemanticsProperties.Text].last().text
        tap("提交改签申请")
        see("待选择改签方案")
        val rebook = rebooks().first { it.getString("passenger_list").contains("李四") }
        assertEquals(1, rebook.getInt("rebook_status"))
        val target = JSONObject(rebook.getString("target_condition"))
        assertEquals(chosenDate, target.getString("depart_date"))
        assertEquals(chosenStart, target.getString("time_start"))

        gone("已提交至商家")
        // This offer carries the application's rebook_no, so it answers the user's own request and
        // moves rebook_status from 1 to 3 once confirmed.
        stub.backend.offerRebookPlans(orderNo, listOf(RebookPlanOffer("$departDate 18:00", "$departDate 20:15")), rebook.getString("rebook_no"))
        resume()
        see("确认改签")
        tap("确认改签")
        tapLast("确认改签")
        see("已确认方案，等待改签出票")
        assertEquals(3, rebooks().first { it.getString("rebook_no") == rebook.getString("rebook_no") }.getInt("rebook_status"))
    }

    @Test
    fun rebookPlanWithADifferenceIsPaidInThePayCenter() {
        stub.backend.eventWaitMillis = 500
        val orderNo = ticketedOrder("张三")
        // Returns the rebook number that names its row on the order page. With priceDiff,
        // confirming leads to 支付中心 for ¥300.00.
        val rebookNo = stub.backend.offerRebookPlans(orderNo, listOf(RebookPlanOffer("$departDate 18:00", "$departDate 20:15", priceDiff = 300.0)))
        openOrder()
        tap("改签 $rebookNo")
        see("确认改签")
        compose.onNodeWithText("18:00").assertExists()
        // The after-sales notice starts below the page's top spacer, clear of the title band.
        assertTrue(compose.onNodeWithText("商家根据您的改签申请", substring = true).getBoundsInRoot().top >= 53.dp)
        tap("确认改签")
        tapLast("确认改签")
        see("支付中心")
        compose.onNodeWithText("¥300.00").assertExists()
        // No payment app is installed here: paying stops at the app's own message, nothing is paid.
        tap("确认支付")
        see("未安装支付宝")
        // The attempt to pay already creates a pay order in the stub and moves rebook_status to 2.
        val payOrderNo = rebooks().single().getString("pay_order_no")
        assertEquals(2, rebooks().single().getInt("rebook_status"))
        // The toast must leave before the next one can show.
        gone("未安装支付宝")

        // No resume follows: the open page shows the paid state on its own once the stub confirms
        // the payment.
        stub.backend.confirmPayment(payOrderNo)
        see("已支付差价，等待改签出票")
        see("已支付，待改签出票")
        assertEquals(3, rebooks().single().getInt("rebook_status"))
    }

    @Test
    fun merchantConversationsUpdateLive() {
        ticketedOrder("张三")
        // The merchant's replies are addressed by the order's demand number.
        val demandNo = orders().getJSONObject(0).getJSONObject("order").getString("demand_no")
        stub.backend.merchantReply(demandNo, "您的机票已出")
        // Recreated, so the 消息 tab loads with the first reply already there.
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        tap("消息")
        see("您的机票已出")
        // An exact match, so a node showing just 1 must exist after one unread reply.
        compose.onNodeWithText("1").assertExists()

        stub.backend.merchantReply(demandNo, "请提前两小时到达机场")
        // No resume or recreate: the second reply and the count of 2 reach the open tab by
        // themselves.
        see("请提前两小时到达机场")
        compose.onNodeWithText("2").assertExists()

        tap("请提前两小时到达机场")
        see("您的机票已出")
        // Opening the conversation clears user_unread_count on the stub, and back on the list the
        // 2 is gone.
        await("read") { help().getInt("user_unread_count") == 0 }
        back()
        see("请提前两小时到达机场")
        compose.onNodeWithText("2").assertDoesNotExist()
    }

    @Test
    fun chatWithTheMerchantFromTheOrderAndTheQuote() {
        ticketedOrder("张三")
        openOrder()
        tap("联系商家")
        see("请输入消息")
        compose.onNode(hasSetTextAction()).performTextInput("可以开发票吗")
        tap("发送")
        see("可以开发票吗")
        // The user's message is the first record of the stub's first help.
        assertEquals("可以开发票吗", help().getJSONArray("records").getJSONObject(0).getString("text"))

        stub.backend.merchantReply(help().getString("demand_no"), "可以的")
        see("可以的")
        await("read") { help().getInt("user_unread_count") == 0 }

        // Two backs leave the chat and the order for the quote page, whose own 联系商家 opens the same
        // conversation.
        repeat(2) { back() }
        see("前往订单")
        tap("联系商家")
        see("可以的")
        compose.onNodeWithText("可以开发票吗").assertExists()
    }

    /** A ticketed order for [names] (adults), made through the app's repository and the stub's merchant, payment provider and ticketing office. */
    private fun ticketedOrder(vararg names: String): String {
        stub.signIn(phone)
        return runBlocking {
            // adult_count is the number of names given, one adult passenger each.
            val demand = JSONObject().put("dep_city_code", "BJS").put("dep_city_name", "北京").put("arr_city_code", "SHA")
                .put("arr_city_name", "上海").put("depart_date", departDate.toString()).put("adult_count", names.size)
            val demandNo = (repo.publish(demand) as RepoResult.Success).data
            val quoteNo = stub.backend.quote(demandNo)
            val passengers = JSONArray()
            // Each cert_no gets the passenger's index appended, so two names give numbers ending
            // in 0 and 1.
            names.forEachIndexed { i, name ->
                passengers.put(JSONObject().put("passenger_type", "ADULT").put("chinese_name", name).put("cert_type", 1).put("cert_no", "11010119900101123$i"))
            }
            val buy = JSONObject().put("demand_no", demandNo).put("quote_no", quoteNo).put("passenger_list", passengers)
                .put("contact_name", names.first()).put("contact_phone", phone)
            // The cast to RepoResult.Success throws on any other result, so the test fails at
            // setup.
            val orderNo = (repo.buy(buy) as RepoResult.Success).data.orderNo
            // The stub confirms payment and then tickets, bringing the order to the ticketed state
            // every test starts from.
            stub.backend.confirmPayment(orderNo)
            stub.backend.ticketOrder(orderNo)
            orderNo
        }
    }

    /** From the start to the order's detail as a user goes: the demand list, the demand, its quote, 前往订单. */
    private fun openOrder() {
        // Recreating makes the new activity load the order that the repository created behind it.
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        see("北京")
        // The first node containing 北京 is tapped to open the demand.
        tap(compose.onAllNodesWithText("北京", substring = true)[0])
        see("云端商旅")
        tap("云端商旅")
        see("前往订单")
        tap("前往订单")
        // 更改行程 showing marks the order page as loaded.
        see("更改行程")
    }

    /** Taps [node] once what is pending has run (a list that is still recomposing drops a tap). */
    private fun tap(node: SemanticsNodeInteraction) {
        // One idle runs before the click. The four after it advance the looper 400 ms, which is
        // past the sheet's 360 ms exit.
        idle()
        node.performClick()
        // A dismissed sheet leaves the screen (and stops taking taps) 360 ms later.
        repeat(4) { idle() }
    }
    private fun tap(text: String) = tap(compose.onNodeWithText(text))
    /** Taps the last [text] shown: a dialog's button named like the one that opened it. */
    private fun tapLast(text: String) = tap(compose.onAllNodesWithText(text).onLast())

    /** Runs what is pending on the main thread, letting its clock on by 100 ms (the app's delays and the sheets' exits wait on it). */
    private fun idle() {
        compose.waitForIdle()
        // Waiting both before and after the 100 ms advance also runs the work that the advance
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.waitForIdle()
    }

    /** Waits until [text] (a toast) has gone; the next toast shows only then. */
    private fun gone(text: String) {
        // Each round moves the clock 100 ms until no node shows the text.
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) idle()
    }

    /** Scrolls the page's list to the row showing [text] (rows out of sight are not composed). */
    private fun scrollTo(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        idle()
    }

    /** Waits until [done], running the main looper's queued work meanwhile (results of the app's requests land there). */
    private fun await(what: String, done: () -> Boolean) {
        // A 10 s wall-clock limit. check throws IllegalStateException naming what never happened.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not $what" }
            idle()
            // The short sleep gives the stub's own threads time to answer between looper rounds.
            Thread.sleep(20)
        }
    }

    /**
     * A substring match, so text inside a longer label counts as shown.
     */
    private fun see(text: String) = await("shown: $text") { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idle()
    }

    /** The activity goes to the background and back, as when the user switches apps; resumed pages reload. */
    private fun resume() {
        // Dropping to STARTED pauses the resumed activity, and returning to RESUMED runs its
        // resume, which makes the pages reload.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun orders(): JSONArray = stub.backend.state(phone).getJSONArray("orders")
    /**
     * Always the first refund of the first order, read afresh from the stub on each call.
     */
    private fun refund(): JSONObject = orders().getJSONObject(0).getJSONArray("refund_applies").getJSONObject(0)
    private fun rebooks(): List<JSONObject> = orders().getJSONObject(0).getJSONArray("rebook_applies").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun help(): JSONObject = stub.backend.state(phone).getJSONArray("helps").getJSONObject(0)
    /**
     * Throws NoSuchElementException when no passenger has that name.
     */
    private fun passengerId(name: String): Long = orders().getJSONObject(0).getJSONArray("domestic_passengers").let { a ->
        List(a.length()) { a.getJSONObject(it) }.first { it.getString("chinese_name") == name }.getLong("id")
    }
}
