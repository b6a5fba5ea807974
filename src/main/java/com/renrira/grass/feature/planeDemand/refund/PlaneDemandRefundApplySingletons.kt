/*
 * Stores each spacer lambda as one object-level value, so callers get the same instance on every
 * composition.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer

/**
 * 申请页列表中复用的可组合 lambda: 页面顶部与底部留白.
 */
internal object PlaneDemandRefundApplySingletons {
    /**
     * Uses the page spacers, unlike the sheet spacers in the detail list.
     */
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        GrassPageTopSpacer()
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        GrassPageBottomSpacer()
    }
}
