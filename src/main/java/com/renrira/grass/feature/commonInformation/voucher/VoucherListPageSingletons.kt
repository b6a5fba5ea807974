/*
 * Holds three fixed item lambdas for the voucher list's lazy list: a 65 dp top spacer, an
 * empty-state placeholder and the shared bottom space.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.feature.commonInformation.CommonBottomSpace
import com.renrira.grass.feature.planeDemand.components.EmptyState

/**
 * As object properties, these lambdas are each built once, and the same instance is reused on
 * every use.
 */
internal object VoucherListPageSingletons {
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        GrassPageTopSpacer(65.dp)
    }
    /**
     * Shows a receipt icon, a no-vouchers title and a hint that saved vouchers can be picked when
     * requesting an invoice.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.AutoMirrored.Rounded.ReceiptLong,
            "暂无报销凭证",
            "添加常用报销凭证后，申请开票时可直接选择",
        )
    }
    internal val bottomSpaceItem: @Composable LazyItemScope.() -> Unit = {
        CommonBottomSpace()
    }
}
