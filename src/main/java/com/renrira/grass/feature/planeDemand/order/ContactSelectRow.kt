/*
 * Renders one contact as a selectable row. An edit icon sits at the left, the name and a
 * phone/email line fill the middle, and a check circle sits at the right. Both the edit icon and
 * the check circle pass the row's own contact to their callbacks. ContactSelectRow is private, so
 * callers reach it only through ContactSelectContent. That function binds a single item into a
 * composable lambda for use as card content.
 */
package com.renrira.grass.feature.planeDemand.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.grassPressScaleClickable
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.feature.commonInformation.CommonCheckCircle

@Composable
private fun ContactSelectRow(
    contact: ContactInfo,
    onEdit: (ContactInfo) -> Unit,
    onSelect: (ContactInfo) -> Unit,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 编辑按钮，放在最左侧。
        Image(
            painter = painterResource(R.drawable.common_edit),
            contentDescription = "编辑联系人",
            modifier = Modifier
                .size(15.dp)
                .grassPressScaleClickable(onClick = { onEdit(contact) }, 1.2f),
            colorFilter = ColorFilter.tint(GrassColors.infoColor),
        )
        // 姓名 + 手机号/邮箱次行，紧跟在编辑按钮后并占满剩余宽度。
        Column(
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // A blank name, including a whitespace-only one, shows "--", so the first line never
            // renders empty.
            Text(contact.name.ifBlank { "--" }, color = GrassColors.primaryTextColor, fontWeight = FontWeight.Medium)
            Text(
                listOf(contact.phone, contact.email).filter { it.isNotBlank() }.joinToString("  "),
                color = GrassColors.mutedTextColor,
                fontSize = 12.sp,
            )
        }
        // The circle is passed checked = false, so this row never shows a selected state; tapping
        // it hands the contact to onSelect.
        CommonCheckCircle(checked = false, onClick = { onSelect(contact) })
    }
}

/** The contact sheet's card content: the row for [item]. */
internal fun ContactSelectContent(
    onEdit: (ContactInfo) -> Unit,
    item: ContactInfo,
    onSelect: (ContactInfo) -> Unit,
): @Composable () -> Unit = { ContactSelectRow(item, onEdit, onSelect) }
