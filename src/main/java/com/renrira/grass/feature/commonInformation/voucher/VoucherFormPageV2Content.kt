/*
 * Draws the voucher form's type selector, header field and tax-number field, all bound to
 * MutableState holders that the caller owns. Every edit writes straight back into those holders,
 * so the caller reads the results from them. Tapping a help icon sets explanation to a
 * VoucherExplanation value for the caller to handle. Picking category 3 clears valueAddedTax and
 * hides the tax row, though number keeps any earlier text.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.feature.commonInformation.CommonFormRow

@Composable
internal fun VoucherFormPageV2Content(
    explanation: MutableState<VoucherExplanation?>,
    category: MutableIntState,
    valueAddedTax: MutableState<Boolean>,
    header: MutableState<String>,
    number: MutableState<String>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(modifier = Modifier.width(77.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("类型", color = GrassColors.formLabelColor, fontSize = 15.sp)
            Icon(
                Icons.Rounded.HelpOutline,
                "类型说明",
                Modifier
                    .padding(start = 3.dp)
                    .clickable { explanation.value = VoucherExplanation.Category },
                tint = GrassColors.mutedIconColor
            )
        }
        // The new index is stored first so the check below sees it; VAT is forced off only when
        // switching to 3 and is not restored when leaving it.
        VoucherCategoryTabs(category.intValue, {
            category.intValue = it
            // Category 3 has no tax number and no VAT
            if (category.intValue == 3) {
                valueAddedTax.value = false
            }
        })
    }
    // A 1dp divider, inset 15dp at the start, separates the type row from the fields below.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 15.dp)
            .height(1.dp)
            .background(GrassColors.backgroundColor)
    )
    // The placeholder follows the category: 1 and 2 each get their own hint, and any other value
    // gets the third; header input is cut to 80 characters.
    CommonFormRow(
        "抬头",
        header.value,
        when (category.intValue) {
            1 -> "必填，公司名称"
            2 -> "必填，单位名称"
            else -> "必填，个人姓名"
        },
        onValueChange = { header.value = it.take(80) })
    if (category.intValue != 3) {
        // The placeholder marks the number as required only for category 1.
        TaxNumberRow(
            number.value,
            if (category.intValue == 1) "必填，纳税人识别号" else "选填，单位有则必须填写",
            { explanation.value = VoucherExplanation.TaxNumber },
            {
                // Non-letter and non-digit characters are dropped before the 18-character cap,
                // then the text is uppercased; for example "91 31-abc" becomes "9131ABC".
                number.value =
                    it.filter { ch -> ch.isLetterOrDigit() }.take(18).uppercase()
            })
    }
}
