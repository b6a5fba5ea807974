package com.renrira.grass.feature.planeDemand.order

/**
 * Ignores the contact and always returns null.
 */
private fun NullContactKey(it: com.renrira.grass.domain.common.ContactInfo): Any? {
    return null
}
