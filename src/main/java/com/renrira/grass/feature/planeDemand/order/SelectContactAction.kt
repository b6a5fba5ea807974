/*
 * Binds a contact to the select callback, producing a click handler that takes no arguments.
 */
package com.renrira.grass.feature.planeDemand.order

private fun SelectContactAction(
    onSelect: (com.renrira.grass.domain.common.ContactInfo) -> Unit,
    contact: com.renrira.grass.domain.common.ContactInfo,
): () -> Unit {
    return {
        onSelect(contact)
    }
}
