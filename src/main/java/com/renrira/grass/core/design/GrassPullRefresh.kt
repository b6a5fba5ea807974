/*
 * Wraps scrollable content with two pull gestures: a top pull-to-refresh driven by the material
 * pullRefresh state, and a bottom pull-to-load-more driven by a NestedScrollConnection that
 * collects upward scroll the content leaves unused. GrassPullRefresh owns six flags (refresh and
 * load-more, each with settling and releasing phases) and passes getters and setters for them into
 * startRefresh, startLoadMore and releaseLoadMorePull. Those functions launch coroutines that
 * animate Animatables, hold briefly, run the caller's suspend callback under a timeout, and then
 * animate back to rest. The composable reads the flags and animations to offset the content and
 * draw both indicators.
 */
package com.renrira.grass.core.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Only half of the finger travel becomes visual offset: 200 px of upward drag gives a base offset
 * of 100 px before damping.
 */
private const val GrassPullDragMultiplier = 0.5f
/**
 * The hold, settle and release timings apply to both flows. Load-more reuses the refresh settle
 * and release durations but has its own hold and timeout.
 */
private const val GrassRefreshHoldMillis = 2_000L
private const val GrassRefreshSettleMillis = 420
private const val GrassRefreshReleaseMillis = 800
private const val GrassRefreshTimeoutMillis = 10_000L
private const val GrassLoadMoreHoldMillis = 1_000L
private const val GrassLoadMoreTimeoutMillis = 10_000L

/**
 * Converts raw upward pull distance into the on-screen load-more offset. It is linear up to the
 * threshold, then eases toward twice the threshold, and the result is never larger than maxOffset.
 */
private fun calculateDampedPullOffset(
    distancePulled: Float,
    threshold: Float,
    maxOffset: Float
): Float {
    // A floor of 1 px keeps the division below finite when a zero or negative threshold is passed.
    val safeThreshold = threshold.coerceAtLeast(1f)
    val baseOffset = (distancePulled * GrassPullDragMultiplier).coerceAtLeast(0f)
    val dampedOffset = if (baseOffset <= safeThreshold) {
        baseOffset
    } else {
        // overflow is how far past the threshold the pull is, as a fraction of the threshold,
        // capped at 2. At overflow 2 the curve reaches safeThreshold * 2 with a flat slope. For
        // example, threshold 100 and base 150 give overflow 0.5 and an offset of 100 + 100 * (0.5
        // - 0.0625) = 143.75.
        val overflow = (baseOffset / safeThreshold - 1f).coerceIn(0f, 2f)
        safeThreshold + safeThreshold * (overflow - overflow * overflow / 4f)
    }
    // The cap is applied last, so a maxOffset below the threshold also limits the linear part.
    return dampedOffset.coerceAtMost(maxOffset)
}

/**
 * The content lambda receives a modifier carrying the vertical offset, and the content has to
 * apply it to move with either pull. Error and timeout callbacks default to top toasts and are
 * only invoked from the coroutines started below.
 */
@Composable
fun GrassPullRefresh(
    onRefresh: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    indicatorTopOffset: Dp = 48.dp,
    refreshThreshold: Dp = 80.dp,
    refreshingOffset: Dp = 56.dp,
    maxDragDistance: Dp = 160.dp,
    canLoadMore: Boolean = false,
    onLoadMore: (suspend () -> Unit)? = null,
    onLoadMoreStateChange: (Boolean) -> Unit = {},
    loadMoreThreshold: Dp = 96.dp,
    loadMoreMinOffset: Dp = 40.dp,
    loadMoreLoadingOffset: Dp = 56.dp,
    loadMoreMaxDragDistance: Dp = 160.dp,
    loadMoreBottomOffset: Dp = 8.dp,
    onRefreshTimeout: () -> Unit = {
        ToastTopUtil.pop("刷新超时，请稍后再试", isError = true)
    },
    onRefreshError: (Throwable) -> Unit = {
        ToastTopUtil.pop(it.message ?: "刷新失败，请稍后再试", isError = true)
    },
    onLoadMoreTimeout: () -> Unit = {
        ToastTopUtil.pop("加载超时，请稍后再试", isError = true)
    },
    onLoadMoreError: (Throwable) -> Unit = {
        ToastTopUtil.pop(it.message ?: "加载失败，请稍后再试", isError = true)
    },
    content: @Composable BoxScope.(Modifier) -> Unit
) {
    // The refresh and load-more flows each use three flags. loadingMore/refreshing span the whole
    // operation, settling* covers the move to the rest position, and releasing* covers the return
    // to zero. Every entry point checks all of them so that only one flow runs at a time.
    var refreshing by remember { mutableStateOf(false) }
    var settlingToRefresh by remember { mutableStateOf(false) }
    var releasingRefresh by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var settlingToLoadMore by remember { mutableStateOf(false) }
    var releasingLoadMore by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    // This is the pixel rest position while refreshing, and it is also the lower bound for the
    // settle start in startRefresh.
    val refreshingOffsetPx = with(density) { refreshingOffset.toPx() }
    var loadMoreDistancePulled by remember { mutableFloatStateOf(0f) }
    val loadMoreMotionOffset = remember { Animatable(0f) }
    // This holds the last drag offset seen while idle, so startRefresh can begin its settle
    // animation from where the finger left the indicator.
    val latestRefreshOffset = remember { mutableFloatStateOf(refreshingOffsetPx) }
    // These are separate animation sources for the refresh settle and the refresh release, and
    // indicatorOffsetPx picks between them by flag.
    val settleOffset = remember { Animatable(refreshingOffsetPx) }
    val releaseOffset = remember { Animatable(0f) }
    val loadMoreThresholdPx = with(density) { loadMoreThreshold.toPx() }
    // The coercions keep min ≤ loading ≤ threshold ≤ maxDrag. With the defaults of 40, 56, 96 and
    // 160 dp, nothing changes.
    val loadMoreMinOffsetPx = with(density) { loadMoreMinOffset.toPx() }
        .coerceIn(0f, loadMoreThresholdPx)
    val loadMoreLoadingOffsetPx = with(density) { loadMoreLoadingOffset.toPx() }
        .coerceIn(loadMoreMinOffsetPx, loadMoreThresholdPx)
    val loadMoreMaxDragDistancePx = with(density) { loadMoreMaxDragDistance.toPx() }
        .coerceAtLeast(loadMoreThresholdPx)
    val statusBarTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val navigationBarBottom = with(density) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // The connection and launched coroutines read these State holders, so they see the latest
    // flags and lambdas without being recreated when the caller passes new ones.
    val latestEnabled = rememberUpdatedState(enabled)
    val latestOnRefresh = rememberUpdatedState(onRefresh)
    val latestOnRefreshTimeout = rememberUpdatedState(onRefreshTimeout)
    val latestOnRefreshError = rememberUpdatedState(onRefreshError)
    val latestCanLoadMore = rememberUpdatedState(canLoadMore)
    val latestOnLoadMore = rememberUpdatedState(onLoadMore)
    val latestOnLoadMoreStateChange = rememberUpdatedState(onLoadMoreStateChange)
    val latestOnLoadMoreTimeout = rememberUpdatedState(onLoadMoreTimeout)
    val latestOnLoadMoreError = rememberUpdatedState(onLoadMoreError)

    // When load-more is switched off while no load is running, any partial pull is dropped so the
    // content is not left shifted upward.
    LaunchedEffect(canLoadMore) {
        if (!canLoadMore && !loadingMore) {
            loadMoreDistancePulled = 0f
        }
    }

    // This is rebuilt only when the threshold or max drag pixels change. All other inputs reach it
    // through state reads or captured state variables.
    val loadMoreNestedScrollConnection = remember(
        loadMoreThresholdPx,
        loadMoreMaxDragDistancePx
    ) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
            ): Offset {
                // This only handles user drags back downward while a bottom pull is active and not
                // already animating. Anything else passes through untouched to the content.
                if (
                    source != NestedScrollSource.UserInput ||
                    available.y <= 0f ||
                    loadMoreDistancePulled <= 0f ||
                    settlingToLoadMore ||
                    releasingLoadMore
                ) {
                    return Offset.Zero
                }
                // The pull shrinks before the content scrolls. With 30 px pulled and a 50 px
                // downward drag, 30 px is consumed here and the remaining 20 px reaches the list.
                val consumedY = min(available.y, loadMoreDistancePulled)
                loadMoreDistancePulled -= consumedY
                return Offset(0f, consumedY)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
            ): Offset = when {
                // Negative available.y after the content has scrolled means upward movement the
                // content could not use, which is treated as hitting the end. Pull grows only
                // under that condition, and only when load-more is allowed and neither flow is
                // busy.
                source != NestedScrollSource.UserInput ||
                    available.y >= 0f ||
                    !latestCanLoadMore.value ||
                    latestOnLoadMore.value == null ||
                    loadingMore ||
                    settlingToLoadMore ||
                    releasingLoadMore ||
                    refreshing ||
                    settlingToRefresh ||
                    releasingRefresh -> {
                    Offset.Zero
                }

                else -> {
                    // available.y is negative, so subtracting it adds to the pull. A leftover of
                    // -30 px raises the distance by 30 px, which damps to a 15 px offset below the
                    // threshold.
                    loadMoreDistancePulled =
                        (loadMoreDistancePulled - available.y).coerceAtLeast(0f)
                    Offset(0f, available.y)
                }
            }

            /**
             * On finger lift with an active pull, this decides between triggering a load and
             * springing back. The damped offset is compared, not the raw distance, so 96 dp of
             * threshold needs at least 192 dp of finger travel.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (loadMoreDistancePulled <= 0f) {
                    return Velocity.Zero
                }
                val pullOffset = calculateDampedPullOffset(
                    distancePulled = loadMoreDistancePulled,
                    threshold = loadMoreThresholdPx,
                    maxOffset = loadMoreMaxDragDistancePx
                )
                // startLoadMore may still return without doing anything if another flow became
                // busy or load-more was disabled. Its own guards decide that.
                if (pullOffset >= loadMoreThresholdPx) {
                    startLoadMore(
                        distancePulled = { loadMoreDistancePulled },
                        onDistanceChange = { loadMoreDistancePulled = it },
                        thresholdPx = loadMoreThresholdPx,
                        maxDragPx = loadMoreMaxDragDistancePx,
                        scope = coroutineScope,
                        latestOnLoadMore = latestOnLoadMore,
                        latestCanLoadMore = latestCanLoadMore,
                        loadingMore = { loadingMore },
                        onLoadingChange = { loadingMore = it },
                        refreshing = { refreshing },
                        settlingToRefresh = { settlingToRefresh },
                        releasingRefresh = { releasingRefresh },
                        settlingToLoadMore = { settlingToLoadMore },
                        onLoadMoreSettlingChange = { settlingToLoadMore = it },
                        releasingLoadMore = { releasingLoadMore },
                        onLoadMoreReleasingChange = { releasingLoadMore = it },
                        latestOnLoadMoreStateChange = latestOnLoadMoreStateChange,
                        motionOffset = loadMoreMotionOffset,
                        loadingOffsetPx = loadMoreLoadingOffsetPx,
                        latestOnLoadMoreTimeout = latestOnLoadMoreTimeout,
                        latestOnLoadMoreError = latestOnLoadMoreError
                    )
                } else {
                    releaseLoadMorePull(
                        distancePulled = { loadMoreDistancePulled },
                        onDistanceChange = { loadMoreDistancePulled = it },
                        thresholdPx = loadMoreThresholdPx,
                        maxDragPx = loadMoreMaxDragDistancePx,
                        scope = coroutineScope,
                        loadingMore = { loadingMore },
                        settlingToLoadMore = { settlingToLoadMore },
                        releasingLoadMore = { releasingLoadMore },
                        onReleasingLoadMoreChange = { releasingLoadMore = it },
                        motionOffset = loadMoreMotionOffset
                    )
                }
                // Returning the full velocity consumes the fling whenever a pull was active, so
                // the content does not fling while the pull animates.
                return available
            }
        }
    }

    // The library triggers at refreshThreshold and rests at refreshingOffset. refreshingOffsetPx is
    // derived from refreshingOffset too, so the settle target matches the library's rest position.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = {
            startRefresh(
                scope = coroutineScope,
                enabled = latestEnabled,
                refreshing = { refreshing },
                onRefreshingChange = { refreshing = it },
                settlingToRefresh = { settlingToRefresh },
                onSettlingToRefreshChange = { settlingToRefresh = it },
                releasingRefresh = { releasingRefresh },
                onReleasingRefreshChange = { releasingRefresh = it },
                loadingMore = { loadingMore },
                settlingToLoadMore = { settlingToLoadMore },
                releasingLoadMore = { releasingLoadMore },
                settleOffset = settleOffset,
                latestRefreshOffset = latestRefreshOffset,
                refreshingOffsetPx = refreshingOffsetPx,
                latestOnRefresh = latestOnRefresh,
                latestOnRefreshTimeout = latestOnRefreshTimeout,
                latestOnRefreshError = latestOnRefreshError,
                releaseOffset = releaseOffset
            )
        },
        refreshThreshold = refreshThreshold,
        refreshingOffset = refreshingOffset
    )
    // progress 1 means the trigger distance, so this maps progress onto refreshThreshold pixels.
    // For example, progress 1.5 with 80 dp gives 120 dp, capped at maxDragDistance.
    val pullRefreshOffsetPx = (
        pullRefreshState.progress * with(density) { refreshThreshold.toPx() }
        ).coerceIn(
        minimumValue = 0f,
        maximumValue = with(density) { maxDragDistance.toPx() }
    )
    // The drag offset is recorded only while idle. Once refreshing or an animation starts, the
    // value startRefresh snapped from stays fixed.
    SideEffect {
        if (!refreshing && !settlingToRefresh && !releasingRefresh) {
            latestRefreshOffset.floatValue = pullRefreshOffsetPx
        }
    }
    // The priority is release animation, then settle animation, then the fixed refreshing
    // position, then the live pull. Because release and startRefresh switch flags only after
    // snapping their Animatables, the picked value does not jump.
    val indicatorOffsetPx = when {
        releasingRefresh -> releaseOffset.value
        settlingToRefresh -> settleOffset.value
        refreshing -> refreshingOffsetPx
        else -> pullRefreshOffsetPx
    }.roundToInt()
    // While settling or releasing, or while loading with no new pull, the animation drives the
    // offset. A fresh pull during loading is shown from the raw distance instead.
    val loadMoreOffsetPx = when {
        settlingToLoadMore || releasingLoadMore -> loadMoreMotionOffset.value
        loadingMore && loadMoreDistancePulled <= 0f -> loadMoreMotionOffset.value
        else -> calculateDampedPullOffset(
            distancePulled = loadMoreDistancePulled,
            threshold = loadMoreThresholdPx,
            maxOffset = loadMoreMaxDragDistancePx
        )
    }

    // Pull-to-refresh gestures are turned off while load-more is in any phase or a refresh release
    // is running. The refreshing flag is not included here, but startRefresh ignores triggers
    // while it is set.
    val outerModifier = modifier
        .fillMaxSize()
        .pullRefresh(
            state = pullRefreshState,
            enabled = enabled && !releasingRefresh && !loadingMore &&
                !settlingToLoadMore && !releasingLoadMore
        )
        .nestedScroll(loadMoreNestedScrollConnection)

    Box(modifier = outerModifier) {
        // The top offset pushes content down and the load-more offset lifts it up. For example, 56
        // px refreshing with 0 load-more gives +56, and an idle 40 px load-more pull gives -40.
        val animatedOffsetPx = indicatorOffsetPx - loadMoreOffsetPx.roundToInt()
        val contentModifier = Modifier
            .fillMaxSize()
            .offset {
                IntOffset(x = 0, y = animatedOffsetPx)
            }

        // Content is drawn before the indicators so both indicators appear on top of it.
        content(contentModifier)

        PullRefreshIndicator(
            refreshing = refreshing,
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = statusBarTop + indicatorTopOffset),
            backgroundColor = GrassColors.surfaceColor,
            contentColor = GrassColors.themeColor
        )
        // The bottom indicator appears once the pull reaches the minimum offset, or throughout a
        // load even after the pull is cleared.
        if (loadingMore || (canLoadMore && loadMoreOffsetPx >= loadMoreMinOffsetPx)) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = navigationBarBottom + loadMoreBottomOffset)
                    .size(40.dp)
                    .semantics {
                        // The description follows the same order as the visuals: loading, then
                        // past the threshold (release to load), then still pulling.
                        contentDescription = when {
                            loadingMore -> "正在加载更多"
                            loadMoreOffsetPx >= loadMoreThresholdPx -> "松手加载更多"
                            else -> "继续上拉加载更多"
                        }
                    },
                shape = CircleShape,
                color = GrassColors.surfaceColor,
                shadowElevation = 2.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (loadingMore) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = GrassColors.themeColor,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        // Drag progress is the offset over the threshold, clamped to 0..1. With a
                        // 96 px threshold, 48 px of offset fills half the ring.
                        CircularProgressIndicator(
                            progress = {
                                (loadMoreOffsetPx / loadMoreThresholdPx.coerceAtLeast(1f))
                                    .coerceIn(0f, 1f)
                            },
                            modifier = Modifier.size(22.dp),
                            color = GrassColors.themeColor,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Animates the refresh indicator and content from currentOffsetPx back to zero and clears both
 * flags. The caller supplies the starting offset.
 */
private suspend fun release(
    releaseOffset: Animatable<Float, AnimationVector1D>,
    currentOffsetPx: Float,
    onReleasingChange: (Boolean) -> Unit,
    onRefreshingChange: (Boolean) -> Unit
) {
    // 松手后把列表和指标从当前位置平滑收回。
    releaseOffset.snapTo(currentOffsetPx)
    // Releasing is set before refreshing is cleared, so indicatorOffsetPx keeps reading
    // releaseOffset (already snapped to the same value) instead of falling through to the live
    // pull offset.
    onReleasingChange(true)
    onRefreshingChange(false)
    releaseOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = GrassRefreshReleaseMillis,
            easing = FastOutSlowInEasing
        )
    )
    onReleasingChange(false)
}

/**
 * Runs when the material state reports a release past the refresh threshold. It launches the
 * sequence settle, hold, callback with timeout, report, release, and clears its flags on every
 * exit path.
 */
private fun startRefresh(
    scope: CoroutineScope,
    enabled: State<Boolean>,
    refreshing: () -> Boolean,
    onRefreshingChange: (Boolean) -> Unit,
    settlingToRefresh: () -> Boolean,
    onSettlingToRefreshChange: (Boolean) -> Unit,
    releasingRefresh: () -> Boolean,
    onReleasingRefreshChange: (Boolean) -> Unit,
    loadingMore: () -> Boolean,
    settlingToLoadMore: () -> Boolean,
    releasingLoadMore: () -> Boolean,
    settleOffset: Animatable<Float, AnimationVector1D>,
    latestRefreshOffset: MutableFloatState,
    refreshingOffsetPx: Float,
    latestOnRefresh: State<suspend () -> Unit>,
    latestOnRefreshTimeout: State<() -> Unit>,
    latestOnRefreshError: State<(Throwable) -> Unit>,
    releaseOffset: Animatable<Float, AnimationVector1D>
) {
    // Any active phase of either flow, or a disabled component, turns the trigger into a no-op.
    // This keeps a single refresh or load running at a time.
    if (
        !enabled.value ||
        refreshing() ||
        settlingToRefresh() ||
        releasingRefresh() ||
        loadingMore() ||
        settlingToLoadMore() ||
        releasingLoadMore()
    ) {
        return
    }

    scope.launch {
        // The start is never above the rest position. A release at 30 px starts from 56 px, while
        // a release at 100 px eases down to 56 px.
        val startOffset = latestRefreshOffset.floatValue.coerceAtLeast(refreshingOffsetPx)
        settleOffset.snapTo(startOffset)
        onSettlingToRefreshChange(true)
        onRefreshingChange(true)

        try {
            // 触发刷新后，先平滑停到固定位置，停顿 2 秒后再开始刷新。
            settleOffset.animateTo(
                targetValue = refreshingOffsetPx,
                animationSpec = tween(
                    durationMillis = GrassRefreshSettleMillis,
                    easing = FastOutSlowInEasing
                )
            )
            onSettlingToRefreshChange(false)
            // The caller's callback starts only after both the settle animation and this hold, so
            // a refresh takes at least 420 ms plus 2 s before any work begins.
            delay(GrassRefreshHoldMillis)

            // A null result is treated as the timeout case. A failed Result goes to the error
            // callback, and success needs no report.
            val refreshResult = withTimeoutOrNull(GrassRefreshTimeoutMillis) {
                runCatching { latestOnRefresh.value.invoke() }
            }
            if (refreshResult == null) {
                // 刷新超时时交给超时回调处理。
                latestOnRefreshTimeout.value.invoke()
            } else if (refreshResult.isFailure) {
                latestOnRefreshError.value.invoke(
                    refreshResult.exceptionOrNull() ?: IllegalStateException("刷新失败")
                )
            }
        } catch (throwable: Throwable) {
            // On any throwable from the steps above, the settle flag is cleared and release runs
            // before the throwable is rethrown.
            onSettlingToRefreshChange(false)
            release(
                releaseOffset = releaseOffset,
                currentOffsetPx = refreshingOffsetPx,
                onReleasingChange = onReleasingRefreshChange,
                onRefreshingChange = onRefreshingChange
            )
            throw throwable
        }

        // Normal completion, including timeout and callback failure, always ends with the release
        // animation from the rest position.
        onSettlingToRefreshChange(false)
        release(
            releaseOffset = releaseOffset,
            currentOffsetPx = refreshingOffsetPx,
            onReleasingChange = onReleasingRefreshChange,
            onRefreshingChange = onRefreshingChange
        )
    }
}

/**
 * Springs a load-more pull below the threshold back to zero. It runs only when there is a visible
 * offset and no load-more phase is active.
 */
private fun releaseLoadMorePull(
    distancePulled: () -> Float,
    onDistanceChange: (Float) -> Unit,
    thresholdPx: Float,
    maxDragPx: Float,
    scope: CoroutineScope,
    loadingMore: () -> Boolean,
    settlingToLoadMore: () -> Boolean,
    releasingLoadMore: () -> Boolean,
    onReleasingLoadMoreChange: (Boolean) -> Unit,
    motionOffset: Animatable<Float, AnimationVector1D>
) {
    val currentOffset = calculateDampedPullOffset(
        distancePulled = distancePulled(),
        threshold = thresholdPx,
        maxOffset = maxDragPx
    )
    // An offset of zero means there is nothing to animate. A busy load-more already owns
    // motionOffset, so this call is ignored.
    if (
        currentOffset <= 0f ||
        loadingMore() ||
        settlingToLoadMore() ||
        releasingLoadMore()
    ) {
        return
    }

    scope.launch {
        // The order is to snap to the visible offset, set releasing so loadMoreOffsetPx reads the
        // animation, then clear the distance. This hands display from the raw pull to the
        // animation without a jump.
        motionOffset.snapTo(currentOffset)
        onReleasingLoadMoreChange(true)
        onDistanceChange(0f)
        try {
            motionOffset.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = GrassRefreshReleaseMillis,
                    easing = FastOutSlowInEasing
                )
            )
        } finally {
            onReleasingLoadMoreChange(false)
        }
    }
}

/**
 * Runs a load after a pull past the threshold. It settles to the loading offset, waits out the
 * minimum hold, calls the load under a timeout, and always animates back and resets the flags in
 * finally.
 */
private fun startLoadMore(
    distancePulled: () -> Float,
    onDistanceChange: (Float) -> Unit,
    thresholdPx: Float,
    maxDragPx: Float,
    scope: CoroutineScope,
    latestOnLoadMore: State<(suspend () -> Unit)?>,
    latestCanLoadMore: State<Boolean>,
    loadingMore: () -> Boolean,
    onLoadingChange: (Boolean) -> Unit,
    refreshing: () -> Boolean,
    settlingToRefresh: () -> Boolean,
    releasingRefresh: () -> Boolean,
    settlingToLoadMore: () -> Boolean,
    onLoadMoreSettlingChange: (Boolean) -> Unit,
    releasingLoadMore: () -> Boolean,
    onLoadMoreReleasingChange: (Boolean) -> Unit,
    latestOnLoadMoreStateChange: State<(Boolean) -> Unit>,
    motionOffset: Animatable<Float, AnimationVector1D>,
    loadingOffsetPx: Float,
    latestOnLoadMoreTimeout: State<() -> Unit>,
    latestOnLoadMoreError: State<(Throwable) -> Unit>
) {
    // A missing load callback returns before any guard or state change.
    val loadMore = latestOnLoadMore.value ?: return
    if (
        !latestCanLoadMore.value ||
        loadingMore() ||
        refreshing() ||
        settlingToRefresh() ||
        releasingRefresh() ||
        settlingToLoadMore() ||
        releasingLoadMore()
    ) {
        return
    }

    val startOffset = calculateDampedPullOffset(
        distancePulled = distancePulled(),
        threshold = thresholdPx,
        maxOffset = maxDragPx
    )
    // Loading is marked and reported synchronously, before the coroutine starts, so the
    // state-change callback sees true even if the launch is delayed.
    onLoadingChange(true)
    latestOnLoadMoreStateChange.value(true)
    scope.launch {
        // 最短 1 秒的停顿与收拢动画并行计时，结束后再开始加载。
        val minimumDurationDeferred = async { delay(GrassLoadMoreHoldMillis) }
        // The one-second hold runs in parallel with the 420 ms settle animation. The load
        // therefore starts at about one second after release rather than 1.42 s.
        try {
            motionOffset.snapTo(startOffset)
            onLoadMoreSettlingChange(true)
            onDistanceChange(0f)
            motionOffset.animateTo(
                targetValue = loadingOffsetPx,
                animationSpec = tween(
                    durationMillis = GrassRefreshSettleMillis,
                    easing = FastOutSlowInEasing
                )
            )
            onLoadMoreSettlingChange(false)
            // If the settle animation takes longer than the hold, this await returns at once.
            minimumDurationDeferred.await()
            val loadMoreResult = withTimeoutOrNull(GrassLoadMoreTimeoutMillis) {
                runCatching { loadMore.invoke() }
            }
            if (loadMoreResult == null) {
                // 加载更多超时时交给超时回调处理。
                latestOnLoadMoreTimeout.value.invoke()
            } else if (loadMoreResult.isFailure) {
                latestOnLoadMoreError.value.invoke(
                    loadMoreResult.exceptionOrNull() ?: IllegalStateException("加载失败")
                )
            }
        } finally {
            // The release runs on success, timeout, failure or a thrown exception. Loading and the
            // state callback are cleared only after the content is back at zero.
            onLoadMoreSettlingChange(false)
            onLoadMoreReleasingChange(true)
            motionOffset.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = GrassRefreshReleaseMillis,
                    easing = FastOutSlowInEasing
                )
            )
            onLoadMoreReleasingChange(false)
            onLoadingChange(false)
            latestOnLoadMoreStateChange.value(false)
        }
    }
}
