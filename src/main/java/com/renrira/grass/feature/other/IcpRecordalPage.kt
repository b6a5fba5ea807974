package com.renrira.grass.feature.other

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/** ICP备案：opens the public recordal query of the Ministry of Industry and Information Technology. */
@Composable
fun IcpRecordalPage(nav: NavController) {
    WebAnyPage(url = "https://beian.miit.gov.cn/", title = "ICP备案", onBack = { nav.popBackStack() })
}
