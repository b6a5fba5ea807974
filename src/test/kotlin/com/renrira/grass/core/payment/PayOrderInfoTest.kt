/*
 * Checks how an order's remaining time before closeAt is shown: 00:00 once past it, mm:ss under an
 * hour, hh:mm:ss from an hour, and a day count from a day.
 */
package com.renrira.grass.core.payment

import org.junit.Assert.assertEquals
import org.junit.Test

class PayOrderInfoTest {
    @Test
    fun remainingTextByRange() {
        val order = PayOrderInfo(closeAt = 100_000L)
        assertEquals("00:00", order.remainingText(nowSeconds = 100_005L))
        assertEquals("59:59", order.remainingText(nowSeconds = 100_000L - 3_599))
        assertEquals("01:00:00", order.remainingText(nowSeconds = 100_000L - 3_600))
        // 90,061 s is 86,400 for one day plus 3,661, which is 1 h 1 min 1 s.
        assertEquals("1天 01:01:01", order.remainingText(nowSeconds = 100_000L - 90_061))
    }
}
