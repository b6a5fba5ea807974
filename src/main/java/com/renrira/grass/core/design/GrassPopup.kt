/*
 * Shows a confirmation prompt in a fully expanded modal bottom sheet with a transparent container.
 * It holds a message, a filled confirm button and an optional unfilled second button that calls
 * the same onDismiss callback as the sheet's own dismiss request.
 */
package com.renrira.grass.core.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GrassAskCenterPop(
    text: String,
    rightText: String = "确认",
    leftText: String = "再想想",
    contentHeight: Int = 236,
    showLeftButton: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    GrassModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = GrassColors.transparentColor,
        scrimColor = GrassColors.scrimColor,
    ) {
        // Height comes from contentHeight in dp, so the sheet does not grow with the text. The two
        // padding calls add up to 32dp horizontally and 6dp vertically.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(contentHeight.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp)
                .padding(horizontal = 26.dp),
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(top = 30.dp),
                color = GrassColors.mutedTextColor,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(30.dp))
            GrassBottomButton(
                text = rightText,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                onClick = onConfirm,
            )
            // When this button is hidden, onDismiss can still be reached through the sheet's
            // onDismissRequest.
            if (showLeftButton) {
                Spacer(modifier = Modifier.height(10.dp))
                GrassBottomButton(
                    text = leftText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    filled = false,
                    onClick = onDismiss,
                )
            }
        }
    }
}
