/*
 * Provides a lazy-list item that reserves empty vertical space at the top of a scrollable sheet.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renrira.grass.core.design.grassScrollableSheetTopSpacer
import kotlin.Unit

/**
 * The height comes from the shared grassScrollableSheetTopSpacer design value instead of a local
 * number.
 */
internal val InvoiceApplyPageSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(grassScrollableSheetTopSpacer))
}
