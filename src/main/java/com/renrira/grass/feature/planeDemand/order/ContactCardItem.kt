/*
 * Draws the contact card of a plane demand order in a lazy list item, with a name field, a phone
 * field and, for international demands only, an email field. Each field reads its text from a
 * MutableState the caller passes in and writes edits straight back to it, so the card holds no
 * state of its own. The icon after the name only sets showContacts to true, and the caller reacts
 * to that flag. ContactInput lays out one field as a full-width CommonFormRow next to an optional
 * clickable icon.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.feature.commonInformation.CommonFormRow
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

/**
 * Every state is read through .value during composition, so a change made here or by the caller
 * recomposes the card.
 */
internal class ContactCardItem(

    private val showContacts: MutableState<Boolean>,

    private val contactName: MutableState<String>,

    private val contactPhone: MutableState<String>,

    private val demand: PlaneDemandInfo,

    private val contactEmail: MutableState<String>,

) {

    /**
     * Declared as an operator so the caller can call an instance like a function, passing the item
     * scope as the receiver.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {

        GrassCard(Modifier.padding(horizontal = 16.dp)) {

            Text("联系人", fontWeight = FontWeight.SemiBold)

            // This is the only field with a trailing icon, and the only one whose arguments are
            // passed by position.
            ContactInput(

                "姓名", "请输入联系人姓名", contactName.value,

                trailingIcon = R.drawable.plane_demand_contacts,

                onTrailingClick = { showContacts.value = true },

                onValueChange = { contactName.value = it },

            )

            ContactInput(

                label = "手机号", placeholder = "请输入联系人手机号",

                value = contactPhone.value,

                onValueChange = { contactPhone.value = it },

            )

            // Email is only asked for international demands
            if (demand.isInternational == 1) {

                // Any isInternational other than 1, such as 0, hides this field. contactEmail
                // keeps whatever was typed before.
                ContactInput(

                    label = "邮箱", placeholder = "请输入联系人邮箱",

                    value = contactEmail.value,

                    onValueChange = { contactEmail.value = it },

                )

            }

        }

    }

}

/** One contact field: the common form row, with an optional icon button after it. */
@Composable
private fun ContactInput(
    label: String,
    placeholder: String,
    value: String,
    trailingIcon: Int? = null,
    onTrailingClick: () -> Unit = {},
    onValueChange: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the form row all the width left over after the 22dp icon. Without an
        // icon, the row fills the whole width.
        Box(Modifier.weight(1f)) {
            CommonFormRow(label = label, value = value, placeholder = placeholder, onValueChange = onValueChange)
        }
        // trailingIcon defaults to null, so the phone and email fields draw no icon.
        if (trailingIcon != null) {
            Image(
                painter = painterResource(trailingIcon),
                contentDescription = "选择联系人",
                modifier = Modifier.size(22.dp).grassPressScaleClickable(onClick = onTrailingClick, 1.2f),
            )
        }
    }
}
