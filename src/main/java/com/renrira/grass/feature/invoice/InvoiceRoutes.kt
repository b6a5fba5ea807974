package com.renrira.grass.feature.invoice

/**
 * Invoice routes as GrassApp registers them.
 */
internal object InvoiceRoutes {
    /** The apply page's pattern; navigated to as it stands, its {id} reads as 0. */
    const val APPLY = "invoice/apply/{id}"
}
