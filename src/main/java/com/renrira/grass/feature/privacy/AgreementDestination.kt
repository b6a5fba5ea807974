/*
 * Pairs an agreement title with its URL, visible only inside this module.
 */
package com.renrira.grass.feature.privacy

internal data class AgreementDestination(
    val title: String,
    val url: String,
)
