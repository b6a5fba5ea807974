/*
 * Records the system-bar and display-cutout insets and the screen corner radii of an activity's
 * content view into Compose snapshot state, so composables that read them recompose when they
 * change. install reads the navigation interaction mode once and then registers an insets
 * listener. That listener rewrites the pixel values and density on each dispatch and then marks
 * the values initialized. The dp getters divide the stored pixels by the stored density.
 */
package com.renrira.grass.core.design

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.view.RoundedCorner
import android.view.View
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class GrassSafeArea private constructor() {
    companion object {
        /**
         * Pixels start at 0 and density at 1, so every getter returns 0 until the first insets
         * dispatch.
         */
        private val topPxState = mutableIntStateOf(0)
        private val bottomPxState = mutableIntStateOf(0)
        private val topCornerRadiusPxState = mutableIntStateOf(0)
        private val bottomCornerRadiusPxState = mutableIntStateOf(0)
        private val densityState = mutableFloatStateOf(1f)
        private val navigationModeState = mutableIntStateOf(0)
        private val initializedState = mutableStateOf(false)

        @JvmStatic
        val topPx: Int get() = topPxState.intValue
        @JvmStatic
        val bottomPx: Int get() = bottomPxState.intValue
        @JvmStatic
        val topCornerRadiusPx: Int get() = topCornerRadiusPxState.intValue
        @JvmStatic
        val bottomCornerRadiusPx: Int get() = bottomCornerRadiusPxState.intValue

        /**
         * For example, a 96 px top inset at density 2.75 gives about 34.9.
         */
        @JvmStatic
        val topDpValue: Float get() = topPx / densityState.floatValue
        @JvmStatic
        val bottomDpValue: Float get() = bottomPx / densityState.floatValue
        @JvmStatic
        val topCornerRadiusDpValue: Float get() = topCornerRadiusPx / densityState.floatValue
        @JvmStatic
        val bottomCornerRadiusDpValue: Float get() = bottomCornerRadiusPx / densityState.floatValue

        val topDp: Dp get() = topDpValue.dp
        val bottomDp: Dp get() = bottomDpValue.dp
        val topCornerRadiusDp: Dp get() = topCornerRadiusDpValue.dp
        val bottomCornerRadiusDp: Dp get() = bottomCornerRadiusDpValue.dp

        /**
         * Holds the raw mode read in install. It is 0 when neither source yields a value.
         */
        @JvmStatic
        val navigationMode: Int get() = navigationModeState.intValue
        // Navigation mode 2 is gesture navigation.
        @JvmStatic
        val usesGestureNavigation: Boolean get() = navigationModeState.intValue == 2
        @JvmStatic
        val initialized: Boolean get() = initializedState.value

        @JvmStatic
        fun install(activity: Activity) {
            // The framework integer is looked up by name at runtime, and getIdentifier returns
            // ID_NULL (0) when no such resource exists.
            val modeResId = activity.resources.getIdentifier(
                "config_navBarInteractionMode",
                "integer",
                "android",
            )
            navigationModeState.intValue = if (modeResId != Resources.ID_NULL) {
                activity.resources.getInteger(modeResId)
            } else {
                // This fallback is used only when the resource is missing, and any exception from
                // reading the setting yields 0.
                runCatching {
                    Settings.Secure.getInt(activity.contentResolver, "navigation_mode", 0)
                }.getOrDefault(0)
            }

            val root = activity.findViewById<View>(android.R.id.content)
            // Runs on every insets dispatch to the content view, so values follow rotation and bar
            // changes.
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                val systemBars = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                )
                // A density below 1 is raised to 1, so on a 0.75 density screen a 30 px inset
                // reads as 30 dp, not 40 dp.
                densityState.floatValue = view.resources.displayMetrics.density.coerceAtLeast(1f)
                topPxState.intValue = systemBars.top
                bottomPxState.intValue = systemBars.bottom
                // Rounded corners are read only on API 31 and up, so on older versions the radii
                // stay 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val nativeInsets = insets.toWindowInsets()
                    if (nativeInsets != null) {
                        // A null corner counts as 0 and the larger radius of the pair wins, so top
                        // corners of 120 and null store 120.
                        topCornerRadiusPxState.intValue = maxOf(
                            nativeInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0,
                            nativeInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT)?.radius ?: 0,
                        )
                        bottomCornerRadiusPxState.intValue = maxOf(
                            nativeInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT)?.radius ?: 0,
                            nativeInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)?.radius ?: 0,
                        )
                    }
                }
                // Set only after a dispatch has written the values, and never reset to false.
                initializedState.value = true
                // Returns the insets unconsumed, so child views still receive them.
                insets
            }

            // An attached view can be asked for insets at once. A detached view waits until it
            // attaches.
            if (root.isAttachedToWindow) {
                ViewCompat.requestApplyInsets(root)
            } else {
                root.addOnAttachStateChangeListener(
                    object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(view: View) {
                            // Removing itself first means the request runs only on the first
                            // attach.
                            root.removeOnAttachStateChangeListener(this)
                            ViewCompat.requestApplyInsets(view)
                        }

                        override fun onViewDetachedFromWindow(view: View) = Unit
                    },
                )
            }
        }
    }
}
