package com.renrira.grass.feature.commonInformation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassSegmentedTab
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.commonInformation.contacts.ContactsListPage
import com.renrira.grass.feature.commonInformation.passenger.PassengerListPage
import com.renrira.grass.feature.commonInformation.voucher.VoucherListPage

/** SavedStateHandle key of the selected tab, so a return from an add or edit page shows the same list. */
const val CommonInformationTabKey = "common_information_tab"

private val commonInformationTabs = listOf("出行人", "联系人", "报销凭证")
private val commonInformationInsertRoutes = listOf("common/passenger/insert", "common/contact/insert", "common/voucher/insert")

/**
 * 常用信息: passengers, contacts and vouchers, one list per tab. The add button opens the insert page
 * of the tab shown; a card opens its edit page.
 */
@Composable
fun CommonInformationPage(nav: NavController, commonRepo: CommonRepository, handle: SavedStateHandle) {
    val tab by handle.getStateFlow(CommonInformationTabKey, 0).collectAsState()
    GrassPage(
        title = "常用信息",
        onBack = { nav.popBackStack() },
        rightContent = { CommonAddButton { nav.navigate(commonInformationInsertRoutes[tab]) } },
    ) {
        GrassPageTopSpacer()
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
            GrassSegmentedTab(tab, commonInformationTabs) { handle[CommonInformationTabKey] = it }
        }
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> PassengerListPage(nav, commonRepo, embedded = true)
                1 -> ContactsListPage(nav, commonRepo, embedded = true)
                else -> VoucherListPage(nav, commonRepo, embedded = true)
            }
        }
    }
}
