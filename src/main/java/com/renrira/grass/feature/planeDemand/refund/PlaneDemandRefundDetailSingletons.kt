package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.grassScrollableSheetBottomSpacer
import com.renrira.grass.core.design.grassScrollableSheetTopSpacer

/**
 * 详情页列表中复用的可组合 lambda: 顶部留白, 加载中卡片, 底部弹层上下留白.
 */
internal object PlaneDemandRefundDetailSingletons {
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        GrassPageTopSpacer()
    }

    /**
     * Card content for loadingCardItem, not a list item itself.
     */
    internal val loadingCardContent: @Composable ColumnScope.() -> Unit = {
        Text("加载中...")
    }

    /**
     * Loading placeholder item: a card whose only content is loadingCardContent's text.
     */
    internal val loadingCardItem: @Composable LazyItemScope.() -> Unit = {
        GrassCard(content = loadingCardContent)
    }

    /**
     * Spacer heights come from the scrollable-sheet values rather than the page spacers used in
     * topSpacerItem.
     */
    internal val sheetTopSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(grassScrollableSheetTopSpacer))
    }

    /**
     * Bottom counterpart to sheetTopSpacerItem's sheet spacer.
     */
    internal val sheetBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(grassScrollableSheetBottomSpacer))
    }
}
