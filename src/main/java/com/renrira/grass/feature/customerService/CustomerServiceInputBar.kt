/*
 * Draws a chat input bar that stays above the on-screen keyboard by moving itself up instead of
 * letting the window resize or pan. While it is composed, it rewrites the activity window's
 * soft-input adjust bits to "nothing", and it puts the original adjust bits back when it leaves
 * composition. The distance to move is read from the root window insets. An insets-animation
 * callback and a debounced global-layout listener both watch for keyboard changes, and both write
 * their result through applySettledInsets into one MutableIntState. The composable animates toward
 * that value over 240 ms and applies it as a negative vertical offset. Three shared Ref.BooleanRef
 * flags (animating, applied, pending) keep the two watchers consistent.
 */
package com.renrira.grass.feature.customerService

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassSafeArea
import com.renrira.grass.core.design.grassPressScaleClickable
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * The caller owns the text through value and onValueChange. The leading slot sits above the input.
 * The trailing slot replaces the whole input row, but only when enabled is false and trailing is
 * non-null.
 */
@Composable
public fun CustomerServiceInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocus: () -> Unit = {},
    enabled: Boolean = true,
    placeholder: String = "想跟TA说点什么……",
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    val inputShape = RoundedCornerShape(24.dp)
    var isFocused by remember { mutableStateOf(false) }
    // This is called on every composition, but its DisposableEffect is keyed on the activity, so
    // the window mode is switched once and restored only on dispose.
    CustomerServiceImeWindowMode()
    // Returns the current animated frame of the lift in pixels. It is read here during
    // composition, so this function recomposes while the lift animates.
    val bottomLiftPx = rememberCustomerServiceBottomLiftPx()
    Box(modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .offset {
            // A negative y moves the bar upward, and rounding keeps it on whole pixels: a lift of
            // 312.6 px becomes an offset of -313.
            IntOffset(0, -bottomLiftPx.roundToInt())
        }) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                leading?.invoke()
                // Three cases: enabled gives an editable row; disabled with no trailing gives the
                // same row, but disabled; disabled with a trailing slot shows that slot in place
                // of the row.
                if (enabled || trailing == null) {
                    // The outer padding is applied before the clip, and the inner padding after
                    // the border, so the 27 dp margin sits outside the rounded border and the 16
                    // dp text inset sits inside it. The height is clamped to 48–152 dp, whatever
                    // the text length.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 27.dp,
                                top = if (leading == null) 18.dp else 8.dp,
                                end = 27.dp,
                                bottom = 8.dp
                            )
                            .heightIn(min = 48.dp, max = 152.dp)
                            .clip(inputShape)
                            .background(GrassColors.surfaceColor.copy(alpha = 0.98f))
                            .border(
                                width = 0.5.dp,
                                color = GrassColors.subtleBorderColor.copy(
                                    alpha = if (GrassColors.isDarkTheme()) {
                                        // Dark theme uses a stronger border alpha than light
                                        // theme, 0.72 against 0.42.
                                        0.72f
                                    } else {
                                        0.42f
                                    }
                                ),
                                shape = inputShape
                            )
                            .padding(start = 16.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Every edit is cut to 500 characters before it reaches the caller, so
                        // pasting 620 characters passes on only the first 500.
                        BasicTextField(
                            value = value,
                            onValueChange = { next -> onValueChange(next.take(500)) },
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 12.dp)
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused && !isFocused) {
                                        // onFocus fires only on the change from unfocused to
                                        // focused; later focus events while the field is already
                                        // focused do not call it again.
                                        onFocus()
                                    }
                                    // The flag is stored after the check, so the next focus event
                                    // is compared against this one.
                                    isFocused = focusState.isFocused
                                },
                            enabled = enabled,
                            textStyle = TextStyle(
                                color = GrassColors.primaryTextColor,
                                fontSize = 14.5.sp,
                                lineHeight = 20.sp
                            ),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { onSend() }),
                            singleLine = false,
                            maxLines = 6,
                            minLines = 1,
                            cursorBrush = SolidColor(GrassColors.themeColor),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder shows only for an exactly empty value; a
                                    // value of only spaces hides it.
                                    if (value.isEmpty()) {
                                        BasicText(
                                            text = placeholder,
                                            style = TextStyle(
                                                color = GrassColors.primaryTextColor.copy(alpha = 0.4f),
                                                fontSize = 14.5.sp,
                                                lineHeight = 20.sp
                                            )
                                        )
                                    }
                                    // The text field is drawn after the placeholder, so it sits on
                                    // top inside the same Box.
                                    innerTextField()
                                }
                            }
                        )
                        // The button needs non-blank text, so spaces alone show neither the
                        // placeholder nor the button. The keyboard Send action is not gated by
                        // this check and calls onSend for any value.
                        if (value.isNotBlank() && enabled) {
                            // A 48 dp touch area wraps the 26 dp visible circle, so the tap target
                            // is larger than the drawn button.
                            Box(
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .size(48.dp)
                                    .grassPressScaleClickable(onSend, 1.2f),
                                contentAlignment = Alignment.Center
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(26.dp)
                                        .clip(CircleShape)
                                        .background(GrassColors.themeColor),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Image(
                                        painter = painterResource(
                                            id = R.drawable.custom_service_send_btn
                                        ),
                                        contentDescription = "发送",
                                        modifier = Modifier.size(14.dp),
                                        colorFilter = ColorFilter.tint(
                                            GrassColors.onThemeColor
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else {
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 27.dp,
                            top = if (leading == null) 18.dp else 8.dp,
                            end = 27.dp,
                            bottom = 8.dp
                        )) {
                        // trailing is non-null here, because this branch runs only when enabled is
                        // false and trailing is not null.
                        trailing()
                    }
                }
            }
        }
    }
}

/**
 * Does nothing when no Activity can be found in the view's context chain, because then there is no
 * window to change.
 */
@Composable
private fun CustomerServiceImeWindowMode() {
    val activity = LocalView.current.context.findActivity() ?: return
    DisposableEffect(activity) {
        val window = activity.window
        val previousSoftInputMode = window.attributes.softInputMode
        // The mask isolates the adjust bits. For example, a previous mode of 0x12 (state hidden
        // plus adjust resize) becomes (0x12 and not 0xf0) or 0x30 = 0x32: the state bits are kept
        // and resize is swapped for nothing.
        val softInputAdjustMask = WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
        // The input bar lifts itself above the keyboard, so the window must neither resize nor pan.
        window.setSoftInputMode(
            previousSoftInputMode and softInputAdjustMask.inv() or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        onDispose {
            // The current mode is read again at dispose, so state bits set by others in the
            // meantime survive. Only the adjust bits are put back: a current 0x34 with an original
            // resize becomes 0x04 or 0x10 = 0x14.
            val currentSoftInputMode = window.attributes.softInputMode
            val originalAdjust = previousSoftInputMode and softInputAdjustMask
            window.setSoftInputMode(
                currentSoftInputMode and softInputAdjustMask.inv() or originalAdjust
            )
        }
    }
}

/**
 * Returns the animated number of pixels the bar must rise to clear the keyboard or the navigation
 * bar.
 */
@Composable
private fun rememberCustomerServiceBottomLiftPx(): Float {
    val rootView = LocalView.current
    val context = rootView.context
    val activity = context.findActivity()
    val insetsView = remember(activity, rootView) {
        // Insets are read from the activity's content view when there is an activity, and
        // otherwise from the Compose host view.
        activity?.findViewById<View>(android.R.id.content) ?: rootView
    }
    val rootInsets = remember(insetsView) {
        // This is a snapshot from the first composition. It can be null before the view is
        // attached, and then the target starts from GrassSafeArea.bottomPx until the posted
        // initial apply replaces it.
        ViewCompat.getRootWindowInsets(insetsView)
    }
    // Keyed on insetsView, so a new host view starts again from a fresh snapshot.
    val targetLiftPx = remember(insetsView) {
        mutableIntStateOf(
            rootInsets?.customerServiceBottomLiftPx() ?: GrassSafeArea.bottomPx
        )
    }

    DisposableEffect(insetsView) {
        val imeType = WindowInsetsCompat.Type.ime()
        // Mutable boxes shared by the runnable, the layout listener and the animation callback,
        // all of which run from view callbacks or posted work.
        val isAnimating = Ref.BooleanRef()
        // appliedImeVisible is the keyboard visibility last committed to the target.
        // pendingImeVisible is the visibility a commit is waiting to confirm. Both start from the
        // first-composition snapshot, or false when there is none.
        val appliedImeVisible = Ref.BooleanRef().apply {
            element = rootInsets?.isVisible(imeType) ?: false
        }
        val pendingImeVisible = Ref.BooleanRef().apply {
            element = appliedImeVisible.element
        }
        // Commits the insets only once the IME visibility matches the pending state.
        val applyFinalIme = Runnable {
            // With no root insets, for example once the view is detached, nothing is committed.
            val latestInsets = ViewCompat.getRootWindowInsets(insetsView) ?: return@Runnable
            // If the keyboard flipped again during the delay, visibility no longer matches pending
            // and this run commits nothing; a later layout schedules a new run.
            if (latestInsets.isVisible(imeType) == pendingImeVisible.element) {
                applySettledInsets(
                    imeType = imeType,
                    pendingImeVisible = pendingImeVisible,
                    appliedImeVisible = appliedImeVisible,
                    targetLiftPx = targetLiftPx,
                    windowInsets = latestInsets
                )
            }
        }
        // Fallback for IME changes that arrive without an insets animation.
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val latestInsets = ViewCompat.getRootWindowInsets(insetsView) ?: return@OnGlobalLayoutListener
            val imeVisible = latestInsets.isVisible(imeType)
            // Layouts during an IME animation are ignored, because onPrepare and onEnd handle
            // those. Layouts where visibility already matches the committed state are ignored too.
            if (!isAnimating.element && imeVisible != appliedImeVisible.element) {
                pendingImeVisible.element = imeVisible
                // Removing before posting debounces the commit: a burst of layouts inside 360 ms
                // leads to one commit, 360 ms after the last of them.
                insetsView.removeCallbacks(applyFinalIme)
                insetsView.postDelayed(applyFinalIme, IME_FALLBACK_SETTLE_MILLIS)
            }
        }

        // DISPATCH_MODE_STOP keeps the animation from being dispatched to child views.
        ViewCompat.setWindowInsetsAnimationCallback(
            insetsView,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP
            ) {
                override fun onPrepare(
                    animation: WindowInsetsAnimationCompat
                ) {
                    // Only animations that include the IME type matter. Setting the flag stops the
                    // layout fallback, and the pending delayed commit is cancelled so it cannot
                    // land mid-animation. Whatever the root insets report at this moment is
                    // applied.
                    if (animation.typeMask and imeType != 0) {
                        isAnimating.element = true
                        insetsView.removeCallbacks(applyFinalIme)
                        ViewCompat.getRootWindowInsets(insetsView)?.let { latestInsets ->
                            applySettledInsets(
                                imeType = imeType,
                                pendingImeVisible = pendingImeVisible,
                                appliedImeVisible = appliedImeVisible,
                                targetLiftPx = targetLiftPx,
                                windowInsets = latestInsets
                            )
                        }
                    }
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: List<WindowInsetsAnimationCompat>
                ): WindowInsetsCompat {
                    // Insets pass through unchanged and the lift does not follow each frame; the
                    // visible movement comes from the tween on the target instead.
                    return insets
                }

                override fun onEnd(
                    animation: WindowInsetsAnimationCompat
                ) {
                    if (animation.typeMask and imeType != 0) {
                        // Clearing the flag turns the global-layout fallback back on.
                        isAnimating.element = false
                        // The pending state is taken from the settled insets, then committed
                        // through the same visibility check the delayed fallback uses.
                        ViewCompat.getRootWindowInsets(insetsView)?.let { latestInsets ->
                            pendingImeVisible.element = latestInsets.isVisible(imeType)
                        }
                        // Runs at once instead of being posted. Pending was just set from the same
                        // settled insets, so the visibility check passes whenever insets are
                        // available.
                        applyFinalIme.run()
                    }
                }
            }
        )
        // Registered after the animation callback, so keyboard changes that come without an
        // animation are still caught.
        insetsView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Posted so that it runs after the view is laid out. This corrects a missing or stale
        // snapshot taken at first composition.
        insetsView.post {
            ViewCompat.getRootWindowInsets(insetsView)?.let { latestInsets ->
                applySettledInsets(
                    imeType = imeType,
                    pendingImeVisible = pendingImeVisible,
                    appliedImeVisible = appliedImeVisible,
                    targetLiftPx = targetLiftPx,
                    windowInsets = latestInsets
                )
            }
        }

        // The delayed commit, the layout listener and the animation callback are all removed, so
        // none of them writes to the state after disposal.
        onDispose {
            insetsView.removeCallbacks(applyFinalIme)
            insetsView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            ViewCompat.setWindowInsetsAnimationCallback(insetsView, null)
        }
    }

    // A change of target moves the bar over 240 ms with FastOutSlowInEasing, instead of jumping to
    // the new position.
    return animateFloatAsState(
        targetValue = targetLiftPx.intValue.toFloat(),
        animationSpec = tween(
            durationMillis = INPUT_BAR_MOVE_DURATION_MILLIS,
            easing = FastOutSlowInEasing
        ),
        label = "customer-service-input-bar-lift"
    ).value
}

/**
 * pendingImeVisible is always overwritten from the given insets. The commit is skipped only when
 * both the visibility and the lift already match, and otherwise both are committed together, so a
 * target change always comes with its visibility.
 */
private fun applySettledInsets(
    imeType: Int,
    pendingImeVisible: Ref.BooleanRef,
    appliedImeVisible: Ref.BooleanRef,
    targetLiftPx: MutableIntState,
    windowInsets: WindowInsetsCompat
) {
    val imeVisible = windowInsets.isVisible(imeType)
    val liftPx = windowInsets.customerServiceBottomLiftPx()
    pendingImeVisible.element = imeVisible
    if (imeVisible == appliedImeVisible.element && liftPx == targetLiftPx.intValue) {
        return
    }
    appliedImeVisible.element = imeVisible
    targetLiftPx.intValue = liftPx
}

/**
 * With the keyboard hidden, the lift is the navigation-bar bottom inset. With it shown, the lift
 * is the larger of the two: an IME bottom of 980 with a navigation bar of 132 gives 980, and a
 * visible IME that reports 0 gives 132.
 */
private fun WindowInsetsCompat.customerServiceBottomLiftPx(): Int {
    val bottomBarPx = getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
    if (!isVisible(WindowInsetsCompat.Type.ime())) {
        return bottomBarPx
    }
    val imeBottomPx = getInsets(WindowInsetsCompat.Type.ime()).bottom
    return maxOf(imeBottomPx, bottomBarPx)
}

/**
 * Length of the tween that moves the bar toward a new lift target.
 */
private const val INPUT_BAR_MOVE_DURATION_MILLIS = 240
/**
 * The layout fallback waits this long after the last layout before it commits, which is longer
 * than the 240 ms move itself.
 */
private const val IME_FALLBACK_SETTLE_MILLIS = 360L

/**
 * Walks the ContextWrapper chain until it finds an Activity. It returns null when it reaches a
 * context that is neither an Activity nor a wrapper, or when a base context is null.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        when (current) {
            is Activity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
    return null
}
