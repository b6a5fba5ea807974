/*
 * Draws a card of extra invoice details, for use inside a lazy list item. A heading row pairs a
 * small theme-coloured bar with a title, and three label/value rows follow: the request date, a
 * fixed voucher description and the email.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.feature.planeDemand.components.InfoLine

@Composable
internal fun LazyItemScope.OtherInfoItem(invoice: InvoiceInfo) {
    GrassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box has no content, so its width is just the two 1.5dp paddings: a 3dp by 13dp
            // rounded bar.
            Box(
                Modifier
                    .background(GrassColors.themeColor, RoundedCornerShape(6.dp))
                    .height(13.dp)
                    .padding(horizontal = 1.5.dp)
            )
            Text(
                text = "其他信息",
                color = GrassColors.primaryTextColor,
                fontSize = 15.sp,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // take(10) keeps at most the first ten characters, which for a timestamp beginning with a
        // yyyy-MM-dd date is just that date.
        InfoLine("申请时间", invoice.createdAt.take(10))
        InfoLine("凭证数量", "电子普通发票x1张")
        InfoLine("电子邮箱", invoice.email)
    }
}
