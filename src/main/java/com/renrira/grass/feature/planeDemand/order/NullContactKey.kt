/*
 * Ignores the given contact and always returns null, whatever its fields hold.
 */
package com.renrira.grass.feature.planeDemand.order

internal fun NullContactKey(it: com.renrira.grass.domain.common.ContactInfo): Any? {
    return null
}
