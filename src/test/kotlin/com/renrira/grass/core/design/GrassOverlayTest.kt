/*
 * Exercises the shared overlay pieces in a bare compose rule: the top toast, the pull-to-refresh
 * wrapper, the centred confirm pop and stacked bottom sheets. Timing tests drive the compose main
 * clock by hand. Sheet removal is posted to the Android main looper, so it also needs the
 * Robolectric looper moved on. GrassBottomSheetManager is process-wide, so each sheet test ends by
 * checking that its list is empty.
 */
package com.renrira.grass.core.design

import android.os.Looper
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GrassOverlayTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun poppedToastShowsAtTopThenGoes() {
        compose.setContent { GrassToastHost() }
        ToastTopUtil.pop("已保存", isSuccess = true)
        compose.onNodeWithText("已保存").assertExists()
        // one toast at a time: a pop while another shows is dropped
        ToastTopUtil.pop("第二条", error = true)
        compose.onNodeWithText("第二条").assertDoesNotExist()
        // By 2.6 s after the pop the first toast has gone, and a new pop then shows again.
        compose.mainClock.advanceTimeBy(2_600L)
        compose.onNodeWithText("已保存").assertDoesNotExist()
        ToastTopUtil.pop("第三条")
        compose.onNodeWithText("第三条").assertExists()
        compose.mainClock.advanceTimeBy(2_600L)
        compose.onNodeWithText("第三条").assertDoesNotExist()
    }

    @Test
    fun pullsWaitTheirHoldBeforeCallingBack() {
        var refreshes = 0
        var loads = 0
        compose.setContent {
            GrassPullRefresh(
                onRefresh = { refreshes++ },
                canLoadMore = true,
                onLoadMore = { loads++ },
            ) { modifier ->
                LazyColumn(modifier.testTag("list")) { items(3) { Text("行$it") } }
            }
        }
        // With auto-advance off, time moves only through advanceTimeBy. That lets each assertion
        // sit just before or just after a callback's due time.
        compose.mainClock.autoAdvance = false
        // pull down: the indicator settles (420 ms) and holds 2 s before onRefresh runs
        compose.onNodeWithTag("list").performTouchInput { swipeDown(startY = top, endY = bottom, durationMillis = 400) }
        // At 2.2 s onRefresh has not run, and at 2.6 s it has, which brackets the 420 ms settle
        // plus the 2 s hold (2.42 s).
        compose.mainClock.advanceTimeBy(2_200L)
        assertEquals(0, refreshes)
        compose.mainClock.advanceTimeBy(400L)
        assertEquals(1, refreshes)
        compose.mainClock.advanceTimeBy(1_000L)
        // pull up at the list's end: loading waits at least 1 s
        compose.onNodeWithTag("list").performTouchInput { swipeUp(startY = bottom, endY = top, durationMillis = 400) }
        // At 800 ms there is no load yet, and by 1.2 s exactly one has run, matching the wait of
        // at least 1 s.
        compose.mainClock.advanceTimeBy(800L)
        assertEquals(0, loads)
        compose.mainClock.advanceTimeBy(400L)
        assertEquals(1, loads)
    }

    @Test
    fun confirmSheetShowsThroughManagerAndGoesWhenLeft() {
        var open by mutableStateOf(true)
        var confirmed = 0
        var dismissed = 0
        compose.setContent {
            if (open) GrassAskCenterPop(text = "确定删除？", onDismiss = { dismissed++ }, onConfirm = { confirmed++ })
            GrassBottomSheetHost()
        }
        compose.onNodeWithText("确定删除？").assertExists()
        // The pop registers through GrassBottomSheetManager rather than drawing itself, so
        // GrassBottomSheetHost renders it and the manager holds one sheet.
        assertEquals(1, GrassBottomSheetManager.sheets.value.size)
        compose.onNodeWithText("确认").performClick()
        compose.onNodeWithText("再想想").performClick()
        // The second click succeeds, so the pop stays up after confirm, and each callback ran
        // once. It leaves only when open turns false.
        assertEquals(1 to 1, confirmed to dismissed)
        open = false
        compose.waitForIdle()
        // Removal is posted to the main looper, so 400 ms of looper time runs before the manager
        // is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
        assertTrue(GrassBottomSheetManager.sheets.value.isEmpty())
        compose.onNodeWithText("确定删除？").assertDoesNotExist()
    }

    @Test
    fun quickSecondBackClosesTheSheetBeneath() {
        lateinit var back: OnBackPressedDispatcher
        compose.setContent {
            back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            GrassBottomSheetHost()
        }
        GrassBottomSheet { Text("下层") }.show()
        GrassBottomSheet { Text("上层") }.show()
        compose.onNodeWithText("上层").assertExists()
        // Both presses land within the top sheet's exit delay.
        compose.runOnUiThread {
            back.onBackPressed()
            back.onBackPressed()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
        // Both sheets being gone shows the second back press reached the lower sheet instead of
        // being taken by the upper one while it was leaving.
        assertTrue(GrassBottomSheetManager.sheets.value.isEmpty())
    }
}
