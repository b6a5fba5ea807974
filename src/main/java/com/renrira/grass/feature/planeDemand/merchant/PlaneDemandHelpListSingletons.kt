/*
 * Holds preset Compose content for a message list: an empty state, two pagination footers, a
 * new-messages label and an icon. Each is a mutable var in a single shared object, so reassigning
 * one changes what every later read composes.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.feature.planeDemand.components.EmptyState

internal object PlaneDemandHelpListSingletons {
    /**
     * The LazyItemScope receiver matches a lazy list's item content type, so these lambdas can be
     * passed in directly.
     */
    internal var emptyHelpListItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Rounded.Message,
            "暂无商家消息",
            "向商家发送消息后，您的会话会在此呈现",
        )
    }

    /**
     * The footer asks the user to pull up to retry after loading fails.
     */
    internal var loadMoreFailedFooterItem: @Composable LazyItemScope.() -> Unit = {
        PlaneDemandHelpPaginationFooter(
            "加载失败，上拉重试",
        )
    }

    internal var noMoreHelpsFooterItem: @Composable LazyItemScope.() -> Unit = {
        PlaneDemandHelpPaginationFooter(
            "没有更多消息了",
        )
    }

    /**
     * This has no LazyItemScope receiver, so it can be composed outside lazy list items.
     */
    internal var newMessagesLabel: @Composable () -> Unit = {
        Text(
            text = "有新消息",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Padding comes before size, so the 22dp icon gets a 12dp margin on each side, which adds up
     * to a 46dp footprint.
     */
    internal var messageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Message,
            contentDescription = null,
            modifier = Modifier.padding(12.dp).size(22.dp),
            tint = GrassColors.themeColor,
        )
    }
}
