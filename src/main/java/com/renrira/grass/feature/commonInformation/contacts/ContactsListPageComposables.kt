/*
 * Supplies three reusable lazy-list item bodies for the contacts page: a top spacer, an
 * empty-state block with a contact icon, and a bottom spacer. Each is a composable `LazyItemScope`
 * lambda that can be passed straight to a lazy list's `item` builder.
 */
package com.renrira.grass.feature.commonInformation.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContactPage
import androidx.compose.runtime.Composable
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.feature.commonInformation.CommonBottomSpace
import com.renrira.grass.feature.planeDemand.components.EmptyState

internal object ContactsListPageComposables {
    val topSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
        //item
        GrassPageTopSpacer()
    }

    /**
     * The fixed Chinese texts say there are no contacts yet and that adding frequent contacts
     * speeds up filling in contact details when booking.
     */
    val emptyStateItem: @Composable (LazyItemScope.() -> Unit) = {
        //item
        EmptyState(Icons.Rounded.ContactPage, "暂无联系人", "添加常用联系人后，预订时可快速填写联系方式")
    }

    val bottomSpaceItem: @Composable (LazyItemScope.() -> Unit) = {
        //item
        CommonBottomSpace()
    }
}
