/*
 * Turns a per-contact key function into a lookup by index into items.
 */
package com.renrira.grass.feature.planeDemand.order

internal fun ContactItemKey(items: List<com.renrira.grass.domain.common.ContactInfo>, key: (com.renrira.grass.domain.common.ContactInfo) -> Any): (Int) -> Any {
    return { key(items[it]) }
}
