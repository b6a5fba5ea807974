/*
 * Runs MainActivity against the stub backend and checks the first-start privacy gate. Accepting it
 * shows the four main tabs and stays accepted after the activity is recreated. Declining it
 * finishes the activity.
 */
package com.renrira.grass

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = StubBackendRule()
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun consentOpensTheMainTabsAndIsRemembered() {
        compose.acceptPrivacy()
        val tabs = listOf("首页", "行程", "消息", "我的")
        tabs.forEach { compose.onNodeWithText(it).assertExists() }
        // Recreating keeps the process and its storage, so the gate's absence afterwards shows the
        // consent outlived the old activity.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("同意并接受").assertDoesNotExist()
        tabs.forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun decliningFinishesTheActivity() {
        compose.waitForText("不同意")
        compose.onNodeWithText("不同意").performClick()
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
    }
}
