package com.renrira.grass.feature.planeDemand

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.feature.planeDemand.components.canCancelFromList
import com.renrira.grass.feature.planeDemand.components.canPayFromList
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaneDemandListRulesTest {
    private fun actions(status: Int, orderNo: String = "") =
        PlaneDemandInfo(statusValue = status, orderNo = orderNo).let { it.canCancelFromList to it.canPayFromList }

    @Test
    fun listActionsFollowTheDemandState() {
        // waiting for quotes or quoting: cancel only
        assertEquals(true to false, actions(10))
        assertEquals(true to false, actions(20))
        // awaiting payment: pay only once an order exists
        assertEquals(true to false, actions(30))
        assertEquals(true to true, actions(30, "O1"))
        // paid, cancelled, expired, closed: nothing
        listOf(40, 50, 60, 70, 100).forEach { assertEquals(false to false, actions(it, "O1")) }
    }
}
