package com.renrira.grass.feature.customerService

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors

// Hint shown as a list item above the support chat history.
internal val customerServiceHistoryHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "这里会连续保存您与人工客服的全部咨询记录，需要帮助时请点击下方“召唤人工”",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 48.dp),
        color = GrassColors.mutedTextColor,
        fontSize = 13.sp,
    )
}
