/*
 * Opens ContactsEditPage from a back-stack entry by reading its "contact" string argument,
 * rebuilding a ContactInfo through ContactInfo.fromRouteArg, and passing it on with the navigation
 * controller and repository supplied at construction.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.feature.commonInformation.contacts.ContactsEditPage

internal class ContactEditRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val contactArg = entry.arguments?.getString("contact")
        // If the argument bundle or the "contact" key is missing, an empty string is passed
        // instead, so fromRouteArg always receives a non-null value.
        ContactsEditPage(nav, commonRepo, ContactInfo.fromRouteArg(contactArg ?: ""))
    }
}
