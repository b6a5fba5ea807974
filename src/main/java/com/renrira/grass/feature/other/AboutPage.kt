/*
 * Builds the about screen: a titled page whose back action pops the navigation stack, holding one
 * group of three tappable rows that each navigate to a route string.
 */
package com.renrira.grass.feature.other

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer

@Composable
fun AboutPage(nav: NavController) {
    GrassPage(
        title = "关于随心go",
        onBack = { nav.popBackStack() },
    ) {
        GrassPageTopSpacer(65.dp)
        OtherGroup(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 1.dp)) {
            Column {
                // Routes are plain strings, so each must match a destination registered in the nav
                // graph or navigate throws.
                OtherRow("用户服务协议", onClick = { nav.navigate("agreement/user") })
                OtherLine()
                OtherRow("隐私政策", onClick = { nav.navigate("agreement/privacy") })
                OtherLine()
                OtherRow("ICP备案", onClick = { nav.navigate("icp") })
                // OtherLine dividers sit between the rows, and this 15 dp spacer pads the bottom
                // of the group.
                Spacer(Modifier.height(15.dp))
            }
        }
    }
}
