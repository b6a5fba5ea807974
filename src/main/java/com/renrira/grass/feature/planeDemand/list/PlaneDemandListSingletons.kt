/*
 * Keeps fixed composable item lambdas with a LazyItemScope receiver as fields of a single object,
 * so a lazy list reuses the same instances for its empty state, footers and bottom spacer.
 */
package com.renrira.grass.feature.planeDemand.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.runtime.Composable
import com.renrira.grass.feature.planeDemand.components.BottomSpacer
import com.renrira.grass.feature.planeDemand.components.EmptyState

// Static item contents of the plane demand list
internal object PlaneDemandListSingletons {
    /**
     * The empty-state text says there are no demands yet and invites publishing one so merchants
     * can quote.
     */
    internal val emptyDemandListItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Rounded.Send,
            "暂无需求",
            "快去发布您的机票需求，让商家来给您报价",
        )
    }

    internal val loadMoreFailedFooterItem: @Composable LazyItemScope.() -> Unit = {
        PlaneDemandPaginationFooter("加载失败，上拉重试")
    }

    internal val noMoreDemandsFooterItem: @Composable LazyItemScope.() -> Unit = {
        PlaneDemandPaginationFooter("没有更多需求了")
    }

    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        BottomSpacer()
    }
}
