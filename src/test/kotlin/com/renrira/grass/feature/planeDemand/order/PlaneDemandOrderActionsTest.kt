/*
 * Checks which action buttons the order detail shows for each order state, and that the cancel
 * buttons raise their flags. The top cards and the bottom actions provider are composed together
 * from one detail state. For each built order, shown() sets the state, pushes the change and steps
 * frames by hand, then reports which known labels appear. A pending cancel request disables its
 * button, and a confirmed receipt removes the receipt actions.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavController
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.payment.PaymentManager
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandOrder
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderCancelApply
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger
import com.renrira.grass.feature.pay.PayCenterLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaneDemandOrderActionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Every label the test looks for. shown() returns the subset present in the tree.
     */
    private val labels = listOf("取消订单", "我要取消", "取消申请中", "立即支付", "联系商家", "我要退票", "更改行程", "延长收货", "确认收货")

    /**
     * Builds an order detail with one passenger. Ticketed sets that passenger's ticketStatus to
     * 10, and cancelPending adds one cancel request with applyStatus 10.
     */
    private fun order(status: Int, ticketed: Boolean = false, orderType: Int = 1, cancelPending: Boolean = false, receiptConfirmed: Int = 0) =
        PlaneDemandOrderDetail(
            order = PlaneDemandOrder(orderNo = "PO1", status = status, orderType = orderType, isReceiptConfirmed = receiptConfirmed),
            passengers = listOf(PlaneDemandPassenger(ticketStatus = if (ticketed) 10 else 0)),
            cancelApplies = if (cancelPending) listOf(PlaneDemandOrderCancelApply(applyStatus = 10)) else emptyList(),
        )

    @Test
    fun orderDetailActionsFollowTheOrderState() {
        val activity = compose.activity
        val api = ApiClient(activity)
        val repo = PlaneDemandRepository(api, activity)
        val nav = NavController(activity)
        val payCenter = PayCenterLauncher(nav, PaymentManager(activity, api), repo)
        val detail = mutableStateOf<PlaneDemandOrderDetail?>(null)
        // The unpaid and paid cancel paths each set their own flag when tapped, so the test can
        // tell which path a button used.
        val unpaidCancel = mutableStateOf(false)
        val paidCancel = mutableStateOf(false)
        // Changes are sent and frames stepped by hand: a recomposer an earlier test in this sandbox
        // left running never gets idle, and automatic frames would wait for it.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            val scope = rememberCoroutineScope()
            Column {
                // The top cards are composed too, so labels they render also count in each check.
                detail.value?.let { TopCards(it, nav, {}, {}, {}, {}) }
                // The provider returns a composable that is called right away to render the bottom
                // actions.
                rememberBottomActionsProvider(detail, "PO1", unpaidCancel, payCenter, scope, repo, nav, paidCancel, mutableStateOf(false))()
            }
        }
        fun shown(d: PlaneDemandOrderDetail): Set<String> {
            detail.value = d
            // Without autoAdvance, the state change has to be announced to the snapshot system by
            // hand before the stepped frames pick it up.
            Snapshot.sendApplyNotifications()
            repeat(2) { compose.mainClock.advanceTimeByFrame() }
            return labels.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }.toSet()
        }

        // Status 10 offers cancel and pay, and its cancel uses the unpaid path.
        assertEquals(setOf("取消订单", "立即支付"), shown(order(10)))
        compose.onNodeWithText("取消订单").performClick()
        assertTrue(unpaidCancel.value)
        // For order type 2 at status 20, the cancel label becomes "我要取消".
        assertEquals(setOf("我要取消", "立即支付"), shown(order(20, orderType = 2)))
        // At status 30 pay is gone, and cancel now uses the paid path.
        assertEquals(setOf("联系商家", "取消订单"), shown(order(30)))
        compose.onNodeWithText("取消订单").performClick()
        assertTrue(paidCancel.value)
        // A pending cancel request turns the button into a disabled "取消申请中".
        assertEquals(setOf("联系商家", "取消申请中"), shown(order(30, cancelPending = true)))
        compose.onNodeWithText("取消申请中").assertIsNotEnabled()
        assertEquals(setOf("联系商家", "我要退票", "更改行程", "延长收货", "确认收货"), shown(order(100, ticketed = true)))
        // Once receipt is confirmed, the extend and confirm actions disappear.
        assertEquals(setOf("联系商家", "我要退票", "更改行程"), shown(order(100, ticketed = true, receiptConfirmed = 1)))
        assertEquals(setOf("联系商家"), shown(order(40)))
    }
}
