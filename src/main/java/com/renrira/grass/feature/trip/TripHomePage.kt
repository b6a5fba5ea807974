/*
 * Shows a titled page whose only content is a muted note, inset 24 dp on each side and pushed
 * below the page header by grassPageContentTopPadding. The back action pops one entry off the
 * navigation stack, returning to whatever route opened trip/home.
 */
package com.renrira.grass.feature.trip

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.grassPageContentTopPadding

// Route trip/home: the trips' landing note (feature/main's TripPlaceholderPage holds the same text).
@Composable
fun TripHomePage(nav: NavController) {
    GrassPage(title = "行程", onBack = { nav.popBackStack() }) {
        Text(
            "机票需求订单会在详情页进入完整退改签流程",
            modifier = Modifier.padding(start = 24.dp, top = grassPageContentTopPadding(), end = 24.dp),
            color = GrassColors.mutedTextColor,
        )
    }
}
