/*
 * Handles a tap on a help entry by clearing its unread count in the list and the repository cache,
 * then opening that entry's route.
 */
package com.renrira.grass.feature.planeDemand.merchant

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp

internal fun onHelpClick(
    help: PlaneDemandHelp,
    repo: PlaneDemandRepository,
    nav: NavController,
    list: MutableState<List<PlaneDemandHelp>>,
) {
    // Items with nothing unread skip the list copy and the cache write and go straight to
    // navigation.
    if (help.userUnreadCount > 0) {
        list.value = list.value.map { if (it.id == help.id) it.copy(userUnreadCount = 0) else it }
        repo.markCachedHelpRead(help.id)
    }
    nav.navigate("planeDemand/help/${help.toRouteArg()}")
}
