/*
 * Shows the repository's cached voucher list as tappable cards in a lazy list between an opening
 * hint and a bottom hint, and asks the repository to load once when nothing is cached. The list
 * reflects whatever repo.vouchersState holds, so any update to that state recomposes the page. A
 * failed load is reported as an error toast. Tapping a card navigates to an edit route built from
 * that voucher. When embedded is true, the list is drawn without the titled page frame and back
 * button.
 */
package com.renrira.grass.feature.commonInformation.voucher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.feature.commonInformation.CommonHint

@Composable
fun VoucherListPage(
    nav: NavController,
    repo: CommonRepository,
    embedded: Boolean = false,
) {
    // Null means not loaded yet, which is kept distinct from an empty list.
    val cachedVouchers by repo.vouchersState.collectAsState()
    val vouchers = cachedVouchers ?: emptyList()
    // Keyed on repo, so the effect restarts only for a new repository instance or a fresh
    // composition, and the cache check stops a repeat load.
    LaunchedEffect(repo) {
        // Only load when nothing is cached yet.
        if (repo.vouchersState.value != null) return@LaunchedEffect
        val result = repo.vouchers()
        // Only Error results produce feedback; a success shows nothing here.
        if (result is CommonResult.Error) {
            ToastTopUtil.pop(result.message, isError = true)
        }
    }

    // The route is the fixed prefix plus toRouteArg(); Navigation throws if the resulting string
    // matches no registered destination.
    fun openEdit(voucher: VoucherInfo) {
        nav.navigate("common/voucher/edit/" + voucher.toRouteArg())
    }

    // Held as a lambda so both branches below draw the same list.
    val content: @Composable () -> Unit = {
        LazyColumn(
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            item { VoucherListOpeningHint() }
            // The empty hint appears only after a load yields zero vouchers; while the state is
            // still null, only the two hints show.
            if (cachedVouchers != null && vouchers.isEmpty()) {
                item { CommonHint("暂无报销凭证记录") }
            }
            // Keying by id keeps item state stable across updates, and LazyColumn throws on
            // duplicate keys, so ids must be unique; a null contentType treats every card as one
            // type.
            items(vouchers, key = { it.id }, contentType = { null }) { voucher ->
                VoucherListCard(
                    voucher = voucher,
                    onClick = { openEdit(voucher) },
                )
            }
            item { VoucherListBottomHint() }
        }
    }

    if (embedded) {
        content()
    } else {
        GrassPage(
            title = "报销凭证",
            onBack = { nav.popBackStack() },
            content = { content() },
        )
    }
}

@Composable
private fun VoucherListOpeningHint() {
    Text(
        text = VoucherListStrings.OpeningHint,
        color = GrassColors.placeholderTextColor,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 13.dp, bottom = 7.dp),
    )
}

@Composable
private fun VoucherListCard(
    voucher: VoucherInfo,
    onClick: () -> Unit,
) {
    // Clipping before clickable confines the ripple to the rounded corners that the Surface shape
    // also draws.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.surfaceColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left after the 7dp chevron.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // A blank header shows "--" so the card keeps its height.
                Text(
                    text = voucher.header.ifBlank { "--" },
                    color = GrassColors.primaryTextColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The tax line is omitted entirely when blank instead of showing an empty label.
                if (voucher.taxIdentificationNumber.isNotBlank()) {
                    Text(
                        text = "税号   ${voucher.taxIdentificationNumber}",
                        color = GrassColors.placeholderTextColor,
                        fontSize = 13.sp,
                    )
                }
                // Transparent fill with a 30%-alpha theme border draws an outlined category tag.
                Surface(
                    shape = RoundedCornerShape(2.dp),
                    color = GrassColors.transparentColor,
                    border = BorderStroke(1.dp, GrassColors.themeColor.copy(alpha = 0.3f)),
                ) {
                    Text(
                        text = voucher.categoryText,
                        modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.5.dp),
                        color = GrassColors.themeColor,
                        fontSize = 10.sp,
                    )
                }
            }
            // Null contentDescription marks the chevron as decorative for accessibility services.
            Image(
                painter = painterResource(R.drawable.common_chevron),
                contentDescription = null,
                modifier = Modifier.width(7.dp),
                colorFilter = ColorFilter.tint(GrassColors.mutedIconColor),
            )
        }
    }
}

@Composable
private fun VoucherListBottomHint() {
    // Placed as the last list item, so it scrolls with the cards.
    Text(
        text = VoucherListStrings.BottomHint,
        color = GrassColors.placeholderTextColor,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 19.dp),
    )
}
