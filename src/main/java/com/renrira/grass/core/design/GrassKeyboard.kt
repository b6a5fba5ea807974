/*
 * Provides two modifiers that react to a plain tap, meaning one finger that goes down and comes
 * back up without dragging, without a second finger and without any child consuming it. Each
 * gesture begins with a down seen in the Initial pass. The same pointer is then followed through
 * the Final pass until it lifts, and the modifier acts only if every check still holds. The first
 * modifier clears focus, while the second calls the caller's callback.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalViewConfiguration

// Clears focus (and so hides the keyboard) on a plain single-finger tap that nothing else consumed.
@Composable
fun Modifier.grassDismissKeyboardOnTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val touchSlop = LocalViewConfiguration.current.touchSlop

    // Keying on focusManager and touchSlop restarts the handler when either one changes.
    pointerInput(focusManager, touchSlop) {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed = false let this down be seen even when a
            // child goes on to consume it.
            val downEvent = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            val pointerId = downEvent.id
            val downPosition = downEvent.position
            var pressed = true
            var consumed = false
            var movedBeyondTouchSlop = false
            var hasMultiTouchInteraction = false

            do {
                // The Final pass runs after the children, so isConsumed shows whether any of them
                // handled the change.
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                // Counting previousPressed catches a second finger that lifted during this same
                // event. Once the flag is set, it stays set.
                hasMultiTouchInteraction = hasMultiTouchInteraction || event.changes.any { change ->
                    change.id != pointerId && (change.pressed || change.previousPressed)
                }
                // If the tracked pointer disappears, the loop exits with pressed still true, so
                // nothing fires.
                val change = event.changes.firstOrNull { change -> change.id == pointerId } ?: break

                // With a slop of 8, a move to (6, 6) from the down gives a distance of about 8.49,
                // which counts as a drag even if the finger later returns.
                if ((change.position - downPosition).getDistance() > touchSlop) {
                    movedBeyondTouchSlop = true
                }
                consumed = consumed || change.isConsumed
                pressed = change.pressed
            } while (pressed)

            if (!pressed && !consumed && !hasMultiTouchInteraction && !movedBeyondTouchSlop) {
                // force = true clears focus even where the focused element would otherwise keep
                // it.
                focusManager.clearFocus(force = true)
            }
        }
    }
}

// Calls onDismiss on a plain single-finger tap that no child consumed.
@Composable
fun Modifier.grassDismissCustomKeyboardOnBlankTap(onDismiss: () -> Unit): Modifier = composed {
    val touchSlop = LocalViewConfiguration.current.touchSlop

    pointerInput(onDismiss, touchSlop) {
        awaitEachGesture {
            val downEvent = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            val pointerId = downEvent.id
            val downPosition = downEvent.position
            var pressed = true
            var consumed = false
            var movedBeyondTouchSlop = false
            var hasMultiTouchInteraction = false

            do {
                // This follows the same pass order as the focus-clearing modifier above, so only
                // taps that children did not consume reach onDismiss.
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                hasMultiTouchInteraction = hasMultiTouchInteraction || event.changes.any { change ->
                    change.id != pointerId && (change.pressed || change.previousPressed)
                }
                val change = event.changes.firstOrNull { change -> change.id == pointerId } ?: break

                if ((change.position - downPosition).getDistance() > touchSlop) {
                    movedBeyondTouchSlop = true
                }
                consumed = consumed || change.isConsumed
                pressed = change.pressed
            } while (pressed)

            if (!pressed && !consumed && !hasMultiTouchInteraction && !movedBeyondTouchSlop) {
                onDismiss()
            }
        }
    }
}
