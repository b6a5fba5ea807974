package com.renrira.grass.jobs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.renrira.grass.StubBackendRule
import com.renrira.grass.acceptPrivacy
import com.renrira.grass.expectToast
import com.renrira.grass.mainActivityRule
import com.renrira.grass.placeOrder
import com.renrira.grass.waitAdvancing
import com.renrira.grass.waitShown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.confirmPayment
import java.time.LocalDate

// A phone's screen, as StartApp draws: on Robolectric's default 320x470 dp the filter popup's
// options run under its buttons.
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val phone = "13800138000"
    private val cities = listOf("BJS" to "北京", "SHA" to "上海", "CAN" to "广州", "SZX" to "深圳", "CTU" to "成都", "HGH" to "杭州",
        "SIA" to "西安", "CKG" to "重庆", "KMG" to "昆明", "SYX" to "三亚", "XMN" to "厦门", "WUH" to "武汉")

    private fun route(i: Int) = "${cities[i].second} - ${cities[i + 1].second}"

    private fun openTrips() {
        compose.activityRule.scenario.recreate()
        compose.acceptPrivacy()
        compose.onNodeWithText("行程").performClick()
    }

    /** Lets a popup open or close (its show and removal are posted to the main looper). */
    private fun settle() = repeat(5) { compose.waitAdvancing { true } }

    private fun list() = compose.onNode(hasScrollAction())

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps 筛选, then [options] (text or content description) in the popup, then 应用. */
    private fun filter(vararg options: String) {
        compose.onNodeWithContentDescription("筛选").performClick()
        settle()
        options.forEach { if (it == "重置") compose.onNodeWithContentDescription(it).performClick() else compose.onNodeWithText(it).performClick() }
        compose.onNodeWithContentDescription("应用").performClick()
        settle()
    }

    @Test
    fun tripsPageRefreshLoadMoreAndFilter() {
        stub.signIn(phone)
        // the oldest order is international and lands on page 2; the next is paid
        stub.placeOrder("SHA" to "上海", "TYO" to "东京", international = true)
        stub.backend.confirmPayment(stub.placeOrder(cities[0], cities[1]))
        (1..9).forEach { stub.placeOrder(cities[it], cities[it + 1]) }
        openTrips()
        compose.waitShown(route(9))
        compose.onNodeWithText("上海 - 东京").assertDoesNotExist()

        // pull up at the end of the list: page 2
        list().performScrollToIndex(9)
        list().performTouchInput { swipeUp(centerY + 100f, top, 300) }
        compose.waitShown("上海 - 东京")
        list().performScrollToNode(hasText("上海 - 东京"))

        // pull down at the top: a new order shows
        stub.placeOrder(cities[10], cities[11])
        list().performScrollToIndex(0)
        list().performTouchInput { swipeDown(centerY - 100f, bottom, 300) }
        compose.waitShown(route(10))

        // 待付款 + 国际机票: only the international order
        filter("待付款", "国际机票")
        compose.waitAdvancing { !shown(route(10)) }
        compose.onNodeWithText("上海 - 东京").assertExists()
        // 未出行 (any product): only the paid order
        filter("重置", "未出行")
        compose.waitAdvancing { shown(route(0)) }
        assertEquals(listOf(false, false), listOf(shown("上海 - 东京"), shown("去支付")))
        // last year: none (all were made today)
        filter("${LocalDate.now().year - 1}")
        compose.waitAdvancing { !shown(route(0)) }
    }

    @Test
    fun cancelAnUnpaidTripAndPayAnother() {
        stub.signIn(phone)
        val cancelled = stub.placeOrder(cities[0], cities[1])
        val unpaid = stub.placeOrder(cities[2], cities[3])
        openTrips()
        compose.waitShown(route(0))

        compose.onNode(hasText("取消") and hasAnyAncestor(hasText(route(0)))).performClick()
        compose.waitShown("确认取消订单吗？")
        compose.onNodeWithText("取消订单").performClick()
        compose.expectToast("订单已取消")
        compose.waitShown("已取消")
        compose.onNode(hasText("已取消") and hasText(route(0))).assertExists()
        val orders = stub.backend.state(phone).getJSONArray("orders")
        val status = (0 until orders.length()).map { orders.getJSONObject(it).getJSONObject("order") }.associate { it.getString("order_no") to it.getInt("status") }
        assertEquals(mapOf(cancelled to 40, unpaid to 10), status)

        // the one left to pay: 去支付 opens the pay center with that order's amount and time left
        settle()
        assertEquals(1, compose.onAllNodesWithText("去支付").fetchSemanticsNodes().size)
        compose.onNodeWithText("去支付").performClick()
        compose.waitShown("支付剩余时间")
        compose.onNodeWithText("支付中心").assertExists()
        compose.onNodeWithText("¥1250.00").assertExists()
    }
}
