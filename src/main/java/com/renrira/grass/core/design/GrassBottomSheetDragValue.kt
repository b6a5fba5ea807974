/*
 * The two positions a dragged sheet can settle in.
 */
package com.renrira.grass.core.design

internal enum class GrassBottomSheetDragValue {
    Visible,
    Dismissed,
}
