/*
 * Adapts the contacts-insert page to the navigation host's destination signature, forwarding the
 * constructor's nav controller and repository on each invocation.
 */
package com.renrira.grass

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.feature.commonInformation.contacts.ContactsInsertPage

/**
 * 「新增联系人」Compose 路由。
 */
internal class ContactsInsertRoute(
    private val nav: NavHostController,
    private val commonRepo: CommonRepository,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // No arguments or saved state are read from the entry, so the page receives only the
        // constructor-held dependencies.
        ContactsInsertPage(
            nav = nav,
            commonRepo = commonRepo,
        )
    }
}
