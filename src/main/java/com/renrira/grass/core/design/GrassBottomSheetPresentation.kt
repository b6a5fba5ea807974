/*
 * The two ways a bottom sheet can be presented.
 */
package com.renrira.grass.core.design

enum class GrassBottomSheetPresentation {
    Floating,
    EdgeAttached
}
