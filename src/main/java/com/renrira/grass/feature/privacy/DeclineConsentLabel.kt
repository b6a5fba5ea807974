package com.renrira.grass.feature.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of the outlined "decline" button in the privacy consent gate
internal val declineConsentLabel: @Composable RowScope.() -> Unit = {
    Text(text = "暂不同意", fontWeight = FontWeight.Medium)
}
