/*
 * Routes key presses from a custom certificate-number keyboard into the list of identification
 * drafts. The displayed category picks the keyboard type, and the active certificate index picks
 * which draft to edit. Changes are written back through updateCertificate. Typed characters are
 * appended and then passed through normalizeCertificateNumber with the draft's own category.
 * Backspace drops the last character without normalizing, and Done hands off to
 * dismissCertificateKeyboard.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

internal class PassengerCertificateKeyboard(
    private val identifications: SnapshotStateList<IdentificationDraft>,
    private val displayedKeyboardCategoryState: MutableIntState,
    private val activeCertificateIndexState: MutableState<Int?>,
    private val focusManager: FocusManager,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Reading intValue inside the composable subscribes to it, so a category change recomposes
        // and swaps the keyboard type.
        val keyboardCategory = displayedKeyboardCategoryState.intValue
        CertificateNumberKeyboard(
            type = CertificateKeyboardType.fromCategory(keyboardCategory),
            onCharacter = { digit ->
                val index = activeCertificateIndexState.value ?: return@CertificateNumberKeyboard
                val draft = identifications.getOrNull(index) ?: return@CertificateNumberKeyboard
                updateCertificate(
                    identifications,
                    index,
                    draft.copy(number = normalizeCertificateNumber(draft.category, draft.number + digit)),
                )
            },
            onBackspace = {
                val index = activeCertificateIndexState.value ?: return@CertificateNumberKeyboard
                val draft = identifications.getOrNull(index) ?: return@CertificateNumberKeyboard
                updateCertificate(
                    identifications,
                    index,
                    draft.copy(number = draft.number.dropLast(1)),
                )
            },
            onDone = {
                dismissCertificateKeyboard(focusManager, activeCertificateIndexState)
            },
            enabled = activeCertificateIndexState.value != null,
        )
    }
}
