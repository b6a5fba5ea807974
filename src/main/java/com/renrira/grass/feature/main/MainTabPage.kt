/*
 * Builds the app's main screen: one of four feature pages fills a full-size Box, and a floating
 * rounded tab bar is drawn over its bottom edge. MainTabPage owns the selected index and decides
 * which page to show. SwiftLikeTabBar only reads that index and reports taps back through
 * onSelect, so the state lives in one place. The order of the tabs list must match the when
 * branches, because both are keyed by the same integer. A preview composable at the end draws only
 * an empty surface.
 */
package com.renrira.grass.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlightTakeoff
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassElevation
import com.renrira.grass.core.design.grassBottomSafePadding
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.pay.PayCenterLauncher
import com.renrira.grass.feature.planeDemand.list.PlaneDemandListEntry
import com.renrira.grass.feature.planeDemand.merchant.PlaneDemandHelpListPage
import com.renrira.grass.feature.trip.TripListPage
import com.renrira.grass.feature.user.UserHomePage

@Composable
fun MainTabPage(
    nav: NavController,
    session: SessionStore,
    repo: PlaneDemandRepository,
    api: ApiClient,
    commonRepo: CommonRepository,
    payCenter: PayCenterLauncher,
    loginSheetLauncher: LoginSheetLauncher,
) {
    // rememberSaveable keeps the selected index across configuration changes and saved-state
    // restore, so rotating the device returns to the same page; 0 opens the first page.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The list is remembered so the bar gets the same instance on each recomposition. Positions 0
    // to 3 must line up with the when branches below.
    val tabs = remember {
        listOf(MainTabItem("首页", Icons.Rounded.Search), MainTabItem("行程", Icons.Rounded.FlightTakeoff), MainTabItem("消息", Icons.Rounded.Message), MainTabItem("我的", Icons.Rounded.Person))
    }

    Box(Modifier.fillMaxSize()) {
        // Only the active page is in composition, so switching tabs drops the previous page's
        // remembered state. Any index outside 0..2 falls to UserHomePage, so 3 and any stray value
        // show the same page.
        when (tab) {
            0 -> PlaneDemandListEntry(nav, session, repo, payCenter)
            1 -> TripListPage(nav, commonRepo, repo, isRoot = true, payCenter = payCenter)
            2 -> PlaneDemandHelpListPage(nav, repo, api, showBack = false)
            else -> UserHomePage(nav, session, loginSheetLauncher = loginSheetLauncher)
        }
        // Placed after the page inside the Box, so it draws on top and the page content runs
        // underneath it.
        SwiftLikeTabBar(tabs = tabs, tab = tab, onSelect = { tab = it }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun SwiftLikeTabBar(
    tabs: List<MainTabItem>,
    tab: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same inset sets both the outer height and the inner bottom padding, so the 58.dp pill
    // keeps its spacing above it. For example, an 8.dp inset gives a 102.dp outer bar.
    val bottomInset = grassBottomSafePadding(36.dp, 8.dp)
    val barHeight = 94.dp + bottomInset
    // One interaction source is shared by every tab cell, and indication is null below, so taps
    // show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(barHeight)
            .background(GrassColors.errorColor.copy(alpha = 0f)),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = bottomInset),
        ) {
            // Shadow comes before clip, so the shadow is drawn outside the clipped shape. The
            // background then fills the 28.dp rounded shape, and the border is drawn over it with
            // the same radius, at a stronger alpha in dark theme.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .shadow(
                        elevation = GrassElevation.floating,
                        shape = RoundedCornerShape(28.dp),
                        ambientColor = GrassColors.subtleBorderColor,
                        spotColor = GrassColors.subtleBorderColor,
                    )
                    .clip(RoundedCornerShape(28.dp))
                    .background(GrassColors.surfaceColor)
                    .border(
                        0.5.dp,
                        GrassColors.subtleBorderColor.copy(alpha = if (GrassColors.isDarkTheme()) 0.72f else 0.42f),
                        RoundedCornerShape(28.dp),
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each cell takes weight 1f, so four tabs split the width evenly. A cell is
                // selected when its position equals tab, and a tap passes that position to
                // onSelect.
                tabs.forEachIndexed { idx, item ->
                    val selected = tab == idx
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable(interactionSource = interactionSource, indication = null, onClick = { onSelect(idx) }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The equal min and max width pin the highlight at 76.dp within the cell's
                        // constraints. A 50.dp height with a 25.dp corner radius makes a full
                        // pill, which is tinted only when selected.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 76.dp)
                                .widthIn(min = 76.dp)
                                .height(50.dp)
                                .clip(RoundedCornerShape(25.dp))
                                .background(if (selected) GrassColors.selectionBaseColor.copy(alpha = 0.5f) else GrassColors.transparentColor),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The 7.dp top gap, the 20.5.dp icon and the 10.sp label stack inside
                            // the 50.dp pill.
                            Spacer(Modifier.height(7.dp))
                            Icon(
                                item.icon,
                                item.title,
                                Modifier.size(20.5.dp),
                                tint = if (selected) GrassColors.themeColor else GrassColors.primaryTextColor,
                            )
                            // maxLines 1 keeps each label on one line within the fixed 76.dp
                            // width.
                            Text(
                                item.title,
                                color = if (selected) GrassColors.themeColor else GrassColors.primaryTextColor,
                                fontSize = 10.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the screen with the surface color; the column holds only a spacer, so nothing else
 * appears.
 */
@Composable
fun TestPagePreview() {
    Box(Modifier.fillMaxSize().background(GrassColors.surfaceColor)) {
        Column(horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.weight(1f))
        }
    }
}
