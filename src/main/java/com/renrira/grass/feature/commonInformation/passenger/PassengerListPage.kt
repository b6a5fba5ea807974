/*
 * Shows the passenger list, either inside its own titled page with a back action or, when
 * embedded, as bare content for a host screen. Passengers come from the repository's observed
 * state, which is fetched once on first display only while it is still null. A failed fetch shows
 * an error toast. The list holds a search and add row, an empty notice, one card per passenger
 * that opens its edit route, and an end-of-list marker.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.rounded.AirlineSeatReclineNormal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassEndOfListIndicator
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.MainSearchBar
import com.renrira.grass.core.design.OutlineTextActionButton
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.feature.commonInformation.CommonListCard
import com.renrira.grass.feature.planeDemand.components.EmptyState

@Composable
fun PassengerListPage(
    nav: NavController,
    repo: CommonRepository,
    embedded: Boolean = false,
) {
    // Null means not loaded yet, which differs from a loaded empty list; passengers flattens both
    // cases to an empty list for the items call below.
    val cachedPassengers by repo.passengersState.collectAsState()
    val passengers = cachedPassengers.orEmpty()
    LaunchedEffect(repo) {
            // Cached data skips the fetch, so coming back to this page does not fetch again; the
            // effect restarts only when repo changes.
            if (repo.passengersState.value != null) return@LaunchedEffect
        // Success needs no action here; only an Error is surfaced, as a top toast.
        when (val result = repo.passengers()) {
            is CommonResult.Success -> Unit
            is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
        }
    }
    val content = @Composable {
        LazyColumn(
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            item {
                // 搜索框与新增按钮所在行：当前未接入真实搜索逻辑，搜索框先展示 UI 占位。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MainSearchBar(modifier = Modifier.weight(1f))
                    OutlineTextActionButton(
                        text = "＋ 新增出行人",
                        onClick = { nav.navigate("common/passenger/insert") },
                        enabled = true,
                        fillWidth = false,
                        modifier = Modifier.height(36.dp),
                        leadingIcon = Icons.Filled.Add,
                    )
                }
            }
            // The empty notice needs a finished load that returned no passengers; while the state
            // is null, only the header row and end marker show.
            if (cachedPassengers != null && passengers.isEmpty()) {
                item {
                    EmptyState(Icons.Rounded.AirlineSeatReclineNormal, "暂无出行人", "点击右上角新增出行人后会显示在这里")
                }
            }
            // Keying on id keeps each card's identity across list changes; two passengers with the
            // same id would make LazyColumn throw.
            items(passengers, key = { it.id }) { info ->
                CommonListCard(
                    info.name,
                    listOf(
                        "身份证 ${info.idCard}",
                        if (info.phone.isNotBlank()) "手机号码 ${info.phone}" else "",
                    ),
                ) {
                    // The edit route carries the passenger's toRouteArg string appended to the
                    // path.
                    nav.navigate("common/passenger/edit/" + info.toRouteArg())
                }
            }
            // The end marker is always last, even when the list is empty.
            item { GrassEndOfListIndicator() }
        }
    }
    // Embedded mode leaves framing to the host; otherwise GrassPage adds the title and a back
    // action that pops the back stack.
    if (embedded) {
        content()
    } else {
        GrassPage(
            title = "出行人",
            onBack = { nav.popBackStack() },
        ) {
            content()
        }
    }
}
