/*
 * Holds one certificate's category, number and expiration date, with id defaulting to 0.
 */
package com.renrira.grass.feature.commonInformation.passenger

internal data class IdentificationDraft(
    val category: Int,
    val number: String,
    val expirationDate: String,
    val id: Long = 0L
)
