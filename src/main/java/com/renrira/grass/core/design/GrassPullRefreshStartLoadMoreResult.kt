package com.renrira.grass.core.design

import kotlinx.coroutines.CoroutineScope

// Runs the load-more callback and wraps any failure in a Result.
internal fun grassPullRefreshStartLoadMoreResult(
  callback: suspend () -> Unit,
): suspend CoroutineScope.() -> Result<Unit> = {
  runCatching { callback() }
}
