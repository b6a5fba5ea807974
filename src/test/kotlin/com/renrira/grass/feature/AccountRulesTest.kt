/*
 * Checks three account rules written as plain functions: the phone-login blocker, the subtitle of
 * the deletion row, and the update action taken from the version info.
 */
package com.renrira.grass.feature

import com.renrira.grass.data.common.AppVersionInfo
import com.renrira.grass.data.common.UserDeletionStatus
import com.renrira.grass.feature.login.phoneLoginBlocker
import com.renrira.grass.feature.other.deletionSubtitle
import com.renrira.grass.feature.user.AppUpdateAction
import com.renrira.grass.feature.user.effectiveAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AccountRulesTest {
    @Test
    fun phoneLoginAsksForAnElevenDigitNumberThenTheAgreementBeforeRequestingACode() {
        // With the agreement accepted, ten digits or eleven characters that include a letter both
        // fail the number check; only eleven digits plus the agreement give null.
        assertEquals("请输入正确的手机号", phoneLoginBlocker("1380013800", true))
        assertEquals("请输入正确的手机号", phoneLoginBlocker("1380013800a", true))
        assertEquals("请先阅读并同意协议", phoneLoginBlocker("13800138000", false))
        assertNull(phoneLoginBlocker("13800138000", true))
    }

    @Test
    fun deletionRowShowsTheExecutionTimeOnlyWhilePending() {
        // Status 10 with executeAt is the pending case. Only then does the subtitle show the time;
        // loading takes priority over it, status 20 shows its own text, and a default status gives
        // an empty string.
        val pending = UserDeletionStatus(requested = true, status = 10, statusText = "待注销", executeAt = "2025-06-08 10:00")
        assertEquals("将于2025-06-08 10:00 完成注销", deletionSubtitle(false, pending))
        assertEquals("加载中", deletionSubtitle(true, pending))
        assertEquals("处理中", deletionSubtitle(false, pending.copy(status = 20, statusText = "处理中")))
        assertEquals("", deletionSubtitle(false, UserDeletionStatus()))
    }

    @Test
    fun updateActionTakesTheActionTextBeforeTheForceCode() {
        // The first argument is the force code and the second the action text; every other field
        // stays fixed.
        fun info(force: Int, action: String) = AppVersionInfo(force, action, "2.0.0", 20, 0, "https://u", "", "")
        // A non-empty action text overrides the force code, whatever its case: FORCE wins over
        // code 0, and none wins over code 2.
        assertEquals(AppUpdateAction.Force, info(0, "FORCE").effectiveAction())
        assertEquals(AppUpdateAction.None, info(2, "none").effectiveAction())
        assertEquals(AppUpdateAction.Recommend, info(0, "recommend").effectiveAction())
        // With an empty action text, codes 0, 1 and 2 map to None, Recommend and Force.
        assertEquals(
            listOf(AppUpdateAction.None, AppUpdateAction.Recommend, AppUpdateAction.Force),
            listOf(0, 1, 2).map { info(it, "").effectiveAction() },
        )
    }
}
