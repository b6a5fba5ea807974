/*
 * Holds fixed Compose content for the station message page as lambdas created once in an object,
 * so every caller gets the same instance on each recomposition. The LazyItemScope values are lazy
 * list items and footers, the ColumnScope values fill column-based cards, and the RowScope label
 * suits a row slot such as a button's content.
 */
package com.renrira.grass.feature.other

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

object StationMessagePageSingletons {
	internal val loadingItem: @Composable LazyItemScope.() -> Unit =
		{ StationMessageLoadingCard() }

	internal val emptyItem: @Composable LazyItemScope.() -> Unit =
		{ StationMessageEmptyCard() }

	/**
	 * Both footers reuse one footer composable and differ only in text; the failure text asks the
	 * user to pull up to retry.
	 */
	internal val loadMoreFailedFooter: @Composable LazyItemScope.() -> Unit =
		{ StationMessagePaginationFooter("加载失败，上拉重试") }

	internal val noMoreFooter: @Composable LazyItemScope.() -> Unit =
		{ StationMessagePaginationFooter("没有更多消息了") }

	internal val loadingCardContent: @Composable ColumnScope.() -> Unit =
		{
			CircularProgressIndicator(
				color = GrassColors.themeColor,
				strokeWidth = 2.5.dp,
				modifier = Modifier
					.size(26.dp),
			)

			Text(
				text = "正在加载站内信",
				color = GrassColors.mutedTextColor,
				fontSize = 13.sp,
			)
		}

	/**
	 * With a null content description the icon gets no accessibility text, and the message below
	 * it carries the meaning.
	 */
	internal val emptyCardContent: @Composable ColumnScope.() -> Unit =
		{
			Icon(
				tint = GrassColors.mutedIconColor,
				imageVector = Icons.Rounded.Inbox,
				contentDescription = null,
				modifier = Modifier
					.size(30.dp),
			)

			Text(
				text = "暂无站内信",
				color = GrassColors.secondaryTextColor,
				fontSize = 14.sp,
				fontWeight = FontWeight.Medium,
			)
		}

	internal val reloadButtonLabel: @Composable RowScope.() -> Unit =
		{
			Text(
				text = "重新加载",
				fontSize = 13.sp,
				fontWeight = FontWeight.SemiBold,
			)
		}
}
