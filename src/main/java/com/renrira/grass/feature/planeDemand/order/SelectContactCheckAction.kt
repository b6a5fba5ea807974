/*
 * Same binding as SelectContactAction: wraps onSelect around a fixed contact for a click.
 */
package com.renrira.grass.feature.planeDemand.order

private fun SelectContactCheckAction(
    onSelect: (com.renrira.grass.domain.common.ContactInfo) -> Unit,
    contact: com.renrira.grass.domain.common.ContactInfo,
): () -> Unit {
    return {
        onSelect(contact)
    }
}
