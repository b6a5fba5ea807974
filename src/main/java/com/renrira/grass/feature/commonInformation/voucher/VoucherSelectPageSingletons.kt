/*
 * Holds the top and bottom spacer item lambdas for the voucher selection list.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer

/**
 * Each lambda is built once as an object property, so every use gets the same instance.
 */
internal object VoucherSelectPageSingletons {
    /**
     * This is the same 65 dp top gap as the voucher list page.
     */
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        GrassPageTopSpacer(65.dp)
    }
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        // 使用默认高度
        GrassPageBottomSpacer()
    }
}
