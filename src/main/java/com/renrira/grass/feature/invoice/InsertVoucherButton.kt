/*
 * Shows a full-width, centered row in a lazy list that opens the voucher insert screen. Tapping it
 * follows the same steps as EditVoucherAction: hide the picker, set the reopen-on-resume flag,
 * then navigate. Only the route differs, and it carries no argument.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors

@Composable
internal fun LazyItemScope.InsertVoucherButton(
    nav: NavController,
    showVoucherSelect: MutableState<Boolean>,
    reopenVoucherSelectOnResume: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GrassButtonDefaults.shape)
            .clickable {
                // Both flags are written before navigate, so they already hold their new values
                // when the destination takes over.
                showVoucherSelect.value = false
                reopenVoucherSelectOnResume.value = true
                nav.navigate("common/voucher/insert")
            },
        shape = GrassButtonDefaults.shape,
        color = GrassColors.surfaceColor,
    ) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp,
                    top = 14.dp,
                    end = 0.dp,
                    bottom = 14.dp,
                ),
            text = "＋ 使用新报销凭证",
            style = TextStyle(
                fontSize = 15.sp,
            ),
            color = GrassColors.themeColor,
            textAlign = TextAlign.Center,
        )
    }
}
