/*
 * Shows the user or privacy agreement by handing WebAnyPage one of two fixed URLs, chosen by
 * isPrivacy.
 */
package com.renrira.grass.feature.other

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun AgreementPage(
    nav: NavController,
    isPrivacy: Boolean,
) {
    WebAnyPage(
        nav = nav,
        url = if (isPrivacy) "https://agreements.example/other/PrivacyAgreement.html" else "https://agreements.example/other/UserServiceAgreement.html",
    )
}
