/*
 * Routes nested scroll and fling events from the sheet's content into an AnchoredDraggableState,
 * so the sheet moves before or after the inner content does. Upward user scrolls reach the sheet
 * first, user scroll left over by the content drags the sheet, and flings settle it to an anchor.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class GrassBottomSheetNestedScrollConnection(
    private val state: AnchoredDraggableState<GrassBottomSheetDragValue>
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
        if (available.y < 0f && source == NestedScrollSource.UserInput) {
            // dispatchRawDelta returns the part of the delta the sheet used, so the content
            // receives only the rest.
            Offset(0f, state.dispatchRawDelta(available.y))
        } else {
            Offset.Zero
        }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset =
        if (source == NestedScrollSource.UserInput) {
            Offset(0f, state.dispatchRawDelta(available.y))
        } else {
            Offset.Zero
        }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // A NaN offset means anchors are not set yet; it counts as 0, so no pre-fling settle runs.
        val offset = if (state.offset.isNaN()) 0f else state.offset
        return if (available.y < 0f && offset > 0f) {
            state.settle(available.y)
            available
        } else {
            Velocity.Zero
        }
    }

    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity
    ): Velocity {
        if (!state.offset.isNaN()) {
            state.settle(available.y)
        }
        // Returning all of available reports the whole leftover velocity as used.
        return available
    }
}
