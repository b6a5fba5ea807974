/*
 * Turns a per-contact content-type function into a lookup by index into items.
 */
package com.renrira.grass.feature.planeDemand.order

internal fun ContactItemContentType(
    items: List<com.renrira.grass.domain.common.ContactInfo>,
    contentType: (com.renrira.grass.domain.common.ContactInfo) -> Any?,
): (Int) -> Any? {
    return { contentType(items[it]) }
}
