package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

/**
 * Each field writes straight back to the caller's MutableState on every keystroke; nothing is
 * validated here.
 */
internal class ContactCardItem(

    private val showContacts: MutableState<Boolean>,

    private val contactName: MutableState<String>,

    private val contactPhone: MutableState<String>,

    private val demand: PlaneDemandInfo,

    private val contactEmail: MutableState<String>,

) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {

        GrassCard(Modifier.padding(horizontal = 16.dp)) {

            Text("联系人", fontWeight = FontWeight.SemiBold)

            // The trailing icon only raises showContacts; this card never resets it.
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

                // Hiding the field leaves contactEmail as it was, so a value typed earlier is kept
                // for domestic demands.
                ContactInput(

                    label = "邮箱", placeholder = "请输入联系人邮箱",

                    value = contactEmail.value,

                    onValueChange = { contactEmail.value = it },

                )

            }

        }

    }

}
