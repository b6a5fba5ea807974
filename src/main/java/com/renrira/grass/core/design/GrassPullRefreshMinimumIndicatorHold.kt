package com.renrira.grass.core.design

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 1_000L is one second, the shortest time the indicator stays shown.
 */
private const val GrassPullRefreshMinimumIndicatorHoldMillis: Long = 1_000L

// Minimum time the load-more indicator is held.
internal val grassPullRefreshMinimumIndicatorHold: suspend CoroutineScope.() -> Unit = {
  delay(GrassPullRefreshMinimumIndicatorHoldMillis)
}
