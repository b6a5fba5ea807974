/*
 * Two refund-remark bottom sheets: one collects a single new remark and passes it on, the other
 * lists every remark with a reply button. The input sheet keeps its text in remembered state and
 * caps it while typing. On submit it trims the text, then either shows an error toast or calls
 * onSubmit. The list sheet shares one LazyListState between a scroll effect and the list it
 * renders. The remarks sit between two spacer items, so each remark's list index is its position
 * plus one.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassScrollableBottomSheet
import com.renrira.grass.core.design.ToastTopUtil

@Composable
internal fun RefundRemarkInputSheet(
    title: String,
    placeholder: String,
    buttonText: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // This is remember with no keys, so the text survives recomposition but starts empty again
    // once the sheet leaves composition and is shown anew.
    val content = remember { mutableStateOf("") }
    GrassModalBottomSheet(
        onDismissRequest = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GrassBottomSheetHeader(
                title = title,
                onClose = onDismiss
            )
            // weight(1f) gives this column whatever is left of the fixed 300dp height after the
            // header and the outer vertical padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(start = 26.dp, end = 26.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                BasicTextField(
                    value = content.value,
                    // Remarks are capped at 300 characters
                    onValueChange = { content.value = it.take(300) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .background(
                            color = GrassColors.inputSurfaceColor,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(12.dp),
                    textStyle = TextStyle(
                        color = GrassColors.secondaryTextColor,
                        fontSize = 14.sp
                    ),
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxWidth()) {
                            // The placeholder is drawn in the same Box beneath the real field,
                            // only while the text is empty, and it vanishes with the first
                            // character typed.
                            if (content.value.isEmpty()) {
                                Text(
                                    text = placeholder,
                                    color = GrassColors.placeholderTextColor,
                                    fontSize = 14.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                GrassBottomButton(
                    text = buttonText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val trimmed = content.value.trim()
                        if (trimmed.isBlank()) {
                            // The sheet stays open and onSubmit is not called, so the user can
                            // keep editing.
                            ToastTopUtil.pop("请输入备注", isError = true)
                        } else {
                            // Submitting does not close the sheet itself; dismissing it after
                            // onSubmit is left to the caller.
                            onSubmit(trimmed)
                        }
                    }
                )
            }
        }
    }
}

@Composable
internal fun RefundAllRemarksSheet(
    remarks: List<RefundRemark>,
    onDismiss: () -> Unit,
    onReply: () -> Unit
) {
    // The same state is handed to allRemarksList, which lets the effect below scroll the very list
    // being shown.
    val listState = rememberLazyListState()
    // Jump to the end of the list whenever the number of remarks changes
    LaunchedEffect(remarks.size) {
        if (remarks.isNotEmpty()) {
            // With 3 remarks the indices are 0 for the top spacer, 1 to 3 for the remarks and 4
            // for the bottom spacer, so scrollToItem(3) targets the last remark rather than the
            // spacer.
            listState.scrollToItem(remarks.size)
        }
    }
    GrassModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = GrassColors.backgroundColor
    ) {
        // The sheet has a fixed 620dp height, and the reply button and the list are passed in as
        // slot lambdas.
        GrassScrollableBottomSheet(
            title = "全部备注",
            onClose = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .height(620.dp),
            actions = { allRemarksSheetActions(onReply) },
            content = { allRemarksList(listState, remarks) }
        )
    }
}

@Composable
private fun allRemarksSheetActions(onReply: () -> Unit) {
    GrassBottomButton(text = "回复商家", modifier = Modifier.fillMaxWidth(), onClick = onReply)
}

// The spacers keep the first and last remark clear of the sheet's header and action.
@Composable
private fun allRemarksList(listState: LazyListState, remarks: List<RefundRemark>) {
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The top spacer takes index 0, which shifts every remark down by one position.
        item(content = PlaneDemandRefundDetailSingletons.sheetTopSpacerItem)
        items(remarks) { RefundRemarkRow(it) }
        item(content = PlaneDemandRefundDetailSingletons.sheetBottomSpacerItem)
    }
}
