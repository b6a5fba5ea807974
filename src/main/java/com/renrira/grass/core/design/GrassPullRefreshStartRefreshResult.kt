package com.renrira.grass.core.design

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Runs the latest refresh callback and wraps any failure in a Result.
internal fun grassPullRefreshStartRefreshResult(
  latestOnRefresh: State<suspend () -> Unit>,
): suspend CoroutineScope.() -> Result<Unit> = {
  runCatching { latestOnRefresh.value() }
}
