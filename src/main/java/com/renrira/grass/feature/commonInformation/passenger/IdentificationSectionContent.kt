/*
 * Shows each of a passenger's identification drafts as an editor, followed by an add row while
 * fewer than two drafts exist. The class holds state passed in by its caller and is itself a
 * composable lambda, so invoking it emits the UI. Each editor's callbacks write into that shared
 * state. Focusing the number opens the certificate keyboard for that index. The date, delete and
 * add actions first call dismissCertificateKeyboard, then set the date target, remove the entry or
 * raise the picker flag.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors

/**
 * Implementing the composable function type lets an instance stand in wherever a content lambda is
 * expected, and all mutable fields are snapshot state, so reads inside invoke recompose when they
 * change.
 */
private class IdentificationSectionContent(
    private val identifications: SnapshotStateList<IdentificationDraft>,
    private val activeCertificateIndex: MutableState<Int?>,
    private val displayedKeyboardCategory: MutableIntState,
    private val focusManager: FocusManager,
    private val dateTarget: MutableState<Pair<Int, Boolean>?>,
    private val showCertificatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each callback captures its loop index, so after removeAt shifts later entries, the next
        // composition rebuilds the callbacks with the new positions.
        identifications.forEachIndexed { index, identification ->
            IdentificationEditor(
                draft = identification,
                active = activeCertificateIndex.value == index,
                onNumberFocus = {
                    showCertificateKeyboard(
                        displayedKeyboardCategory = displayedKeyboardCategory,
                        activeCertificateIndex = activeCertificateIndex,
                        index = index,
                        category = identification.category,
                    )
                },
                onDateClick = {
                    dismissCertificateKeyboard(focusManager, activeCertificateIndex)
                    dateTarget.value = index to false
                },
                onDelete = {
                    dismissCertificateKeyboard(focusManager, activeCertificateIndex)
                    identifications.removeAt(index)
                },
            )
        }

        // With zero or one draft the add row is shown, and once the list holds two it disappears
        // until an entry is deleted.
        if (identifications.size < 2) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clickable {
                        // As with the date and delete callbacks, the keyboard state is cleared
                        // before the new target is set.
                        dismissCertificateKeyboard(focusManager, activeCertificateIndex)
                        showCertificatePicker.value = true
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 15dp circle outlined at 1.5dp in the theme colour frames an 11dp plus icon
                // centred inside it.
                Box(
                    modifier = Modifier
                        .size(15.dp)
                        .border(1.5.dp, GrassColors.themeColor, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The neighbouring text labels the row, so the icon has no content
                    // description.
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null,
                        tint = GrassColors.themeColor,
                        modifier = Modifier.size(11.dp),
                    )
                }
                // The label reads "Add ID document", offset 6dp from the circled icon.
                Text(
                    text = "添加证件",
                    color = GrassColors.themeColor,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}
