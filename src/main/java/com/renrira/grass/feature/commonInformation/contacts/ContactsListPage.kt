/*
 * Displays the repository's cached contacts as tappable cards. It fetches them once, when the
 * cache is still null, and shows an error toast if the fetch fails. The list body is built as one
 * composable lambda and rendered bare when embedded, or inside a titled page with a back action
 * otherwise. Tapping a card navigates to the edit route built from that contact's route argument.
 */
package com.renrira.grass.feature.commonInformation.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.feature.commonInformation.CommonListCard

@Composable
fun ContactsListPage(nav: NavController, repo: CommonRepository, embedded: Boolean = false) {
    val cachedContacts by repo.contactsState.collectAsState()
    val contacts = cachedContacts ?: emptyList()

    // 仅在尚无缓存时加载联系人
    LaunchedEffect(repo) {
        // Checks the live value at launch rather than the collected snapshot; the effect restarts
        // only if a different repo is passed.
        if (repo.contactsState.value == null) {
            when (val result = repo.contacts()) {
                is CommonResult.Success -> {}
                is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
            }
        }
    }

    // 提取内容块，方便在两种模式下复用
    val bodyContent = @Composable {
        LazyColumn(contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            item { Spacer(Modifier.height(4.dp)) }
            // Null means nothing has loaded yet, so the empty state appears only after a load
            // returned zero contacts.
            if (cachedContacts != null && contacts.isEmpty()) {
                item(content = ContactsListPageComposables.emptyStateItem)
            }
            // Contact ids serve as item keys, so duplicate ids in the list make LazyColumn throw.
            items(contacts.size, key = { contacts[it].id }) { i ->
                val contact = contacts[i]
                CommonListCard(
                    title = contact.name,
                    lines = listOf(contact.phone),
                    onClick = {
                        nav.navigate("common/contact/edit/" + contact.toRouteArg())
                    }
                )
            }
            item { Spacer(Modifier.height(4.dp)) }
        }
    }

    // Embedded mode leaves the title and back handling to the host screen.
    if (embedded) {
        bodyContent()
    } else {
        GrassPage(
            title = "联系人",
            onBack = { nav.popBackStack() },
            content = { bodyContent() }
        )
    }
}
