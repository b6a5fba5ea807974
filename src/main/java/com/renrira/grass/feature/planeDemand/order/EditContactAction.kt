/*
 * Binds a contact to the edit callback, producing a click handler that takes no arguments.
 */
package com.renrira.grass.feature.planeDemand.order

private fun EditContactAction(
    onEdit: (com.renrira.grass.domain.common.ContactInfo) -> Unit,
    contact: com.renrira.grass.domain.common.ContactInfo,
): () -> Unit {
    return {
        onEdit(contact)
    }
}
