/*
 * Shows the passenger edit screen by handing the navigation controller, repository and given
 * passenger straight to PassengerFormPageV2, along with a fixed false flag.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.PassengerInfo

@Composable
fun PassengerEditPage(
    nav: NavController,
    repo: CommonRepository,
    passenger: PassengerInfo
) {
    PassengerFormPageV2(
        nav,
        repo,
        passenger,
        false
    )
}
