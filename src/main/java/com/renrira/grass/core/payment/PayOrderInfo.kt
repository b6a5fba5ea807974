/*
 * Holds one payment order's number, state, amount in fen and timestamps in seconds, and turns the
 * time left until closeAt into a countdown label.
 */
package com.renrira.grass.core.payment

data class PayOrderInfo(
    val orderNo: String = "",
    val state: Int = 0,
    val amountFen: Int = 0,
    val createdAt: Long = 0L,
    val closeAt: Long = 0L
) {
    /**
     * Fen are hundredths of the amount, so 1999 fen gives 19.99.
     */
    val amount: Double
        get() = amountFen / 100.0

    fun remainingText(nowSeconds: Long = System.currentTimeMillis() / 1000): String {
        // A time at or past closeAt clamps to zero, giving 00:00 instead of negative parts.
        val remainingSeconds = (closeAt - nowSeconds).coerceAtLeast(0L)
        val days = remainingSeconds / SECONDS_PER_DAY
        val hoursOnly = remainingSeconds % SECONDS_PER_DAY / SECONDS_PER_HOUR
        val minutesOnly = remainingSeconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE
        val secondsOnly = remainingSeconds % SECONDS_PER_MINUTE

        // Shorter labels drop the empty larger units: 3725 seconds gives 01:02:05, and 90061 gives
        // 1天 01:01:01.
        return when {
            remainingSeconds < SECONDS_PER_HOUR -> {
                "%02d:%02d".format(minutesOnly, secondsOnly)
            }
            remainingSeconds < SECONDS_PER_DAY -> {
                "%02d:%02d:%02d".format(hoursOnly, minutesOnly, secondsOnly)
            }
            else -> {
                "%d天 %02d:%02d:%02d".format(days, hoursOnly, minutesOnly, secondsOnly)
            }
        }
    }

    private companion object {
        private const val SECONDS_PER_MINUTE = 60L
        private const val SECONDS_PER_HOUR = 60L * SECONDS_PER_MINUTE
        private const val SECONDS_PER_DAY = 24L * SECONDS_PER_HOUR
    }
}
