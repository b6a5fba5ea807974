/*
 * Bundles departure, arrival and departure-time strings, each defaulting to empty.
 */
package com.renrira.grass.feature.invoice

internal data class InvoiceRoute(
    val dep: String = "",
    val arr: String = "",
    val depTime: String = "",
)
