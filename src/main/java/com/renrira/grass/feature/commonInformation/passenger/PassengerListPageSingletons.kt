/*
 * Keeps three fixed list-item composables (top spacer, empty state and bottom space) as vals of
 * one object, so every access returns the same lambda instance.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AirlineSeatReclineNormal
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.feature.commonInformation.CommonBottomSpace
import com.renrira.grass.feature.planeDemand.components.EmptyState

internal object PassengerListPageSingletons {
    val topSpacerItem: @Composable LazyItemScope.() -> Unit = { GrassPageTopSpacer() }

    /**
     * Shows a seat icon with text saying there are no travelers yet, and that saved travelers can
     * be chosen directly when booking.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Rounded.AirlineSeatReclineNormal, "暂无出行人", "添加常用出行人后，预订时可直接选择")
    }

    val bottomSpaceItem: @Composable LazyItemScope.() -> Unit = { CommonBottomSpace() }
}
