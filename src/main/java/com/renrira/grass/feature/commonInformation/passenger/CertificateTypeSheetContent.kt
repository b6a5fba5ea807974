/*
 * Shows a bottom-sheet list of the identification categories the passenger has not added yet.
 * Tapping one appends a blank draft of that category to the caller-owned identifications list and
 * clears the caller-owned flag that shows the sheet. Because the list is a SnapshotStateList,
 * reading it inside Content makes the options recompose whenever drafts change. Content must be
 * called from within a ColumnScope.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassColors

internal class CertificateTypeSheetContent(
    private val showCertificatePicker: MutableState<Boolean>,
    private val identifications: SnapshotStateList<IdentificationDraft>
) {
    @Composable
    fun ColumnScope.Content() {
        // 只显示用户还没添加的证件类型
        val availableTypes = listOf(1 to "身份证", 2 to "中国护照").filter { (cat, _) -> identifications.none { it.category == cat } }
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp)) {
            GrassBottomSheetHeader(title = "选择证件类型", onClose = { showCertificatePicker.value = false })
            availableTypes.forEach { (cat, name) ->
                Box(modifier = Modifier.fillMaxWidth().height(48.dp).clickable {
                    // The new draft starts with empty number and expiration date, and its category
                    // drops out of availableTypes on the next recomposition, so this sheet cannot
                    // add a duplicate.
                    identifications.add(IdentificationDraft(category = cat, number = "", expirationDate = ""))
                    showCertificatePicker.value = false
                }, contentAlignment = Alignment.Center) {
                    Text(text = name, fontSize = 14.sp, color = GrassColors.secondaryTextColor)
                }
            }
        }
    }
}
