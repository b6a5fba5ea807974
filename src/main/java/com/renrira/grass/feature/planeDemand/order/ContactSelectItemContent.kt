/*
 * Renders one contact card in a lazy list. It looks up the item at the given index in the held
 * list and draws it as a rounded, full-width surface; tapping the surface selects that contact.
 * The card's inner layout comes from ContactSelectContent, which receives the same edit and select
 * callbacks.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.ContactInfo

/** Contact option card in the contact select sheet. */
class ContactSelectItemContent(
    private val items: List<ContactInfo>,
    private val onSelect: (ContactInfo) -> Unit,
    private val onEdit: (ContactInfo) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // This uses plain list indexing, so an index outside items throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // The clip comes before clickable so the press ripple stays inside the same 12 dp corners
        // the shape draws.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    onSelect(item)
                },
            shape = RoundedCornerShape(12.dp),
            color = GrassColors.surfaceColor,
            content = ContactSelectContent(
                onEdit = onEdit,
                item = item,
                onSelect = onSelect,
            ),
        )
    }
}
