/*
 * Renders the name part of a passenger form as a composable object: invoke draws a warning banner
 * and three inputs bound to MutableState holders supplied by the caller, so edits flow straight
 * back into state the caller owns. Each input normalizes text before storing it and raises an
 * error toast when the raw input is too long. Focusing any input passes the shared focus manager
 * and certificate index holder to dismissCertificateKeyboard.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.feature.commonInformation.CommonFormRow

import java.util.Locale

// Name fields of the passenger form: a warning banner, the Chinese name and the English surname / given names.
private class PassengerFormPageV2Content(
    private val nameState: MutableState<String>,
    private val focusManager: FocusManager,
    private val activeCertificateIndex: MutableState<Int?>,
    private val surNameState: MutableState<String>,
    private val givenNamesState: MutableState<String>
) : @Composable () -> Unit {
    /**
     * Recomposes when any of the three text states it reads changes; activeCertificateIndex is
     * only handed on inside callbacks, not read during composition.
     */
    @Composable
    override fun invoke() {
        // The fixed 30 dp height and centred alignment keep the icon and one line of 11 sp text on
        // a single strip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(GrassColors.warningBackgroundColor)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // banner text.
            Icon(
                imageVector = Icons.Rounded.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = GrassColors.errorColor.copy(alpha = 0.9f)
            )
            // Tells the user that the spelling must match the name on the document they hold.
            Text(
                text = "请确保与所持证件上的姓名拼写一致",
                modifier = Modifier.padding(start = 4.dp),
                color = GrassColors.errorColor,
                fontSize = 11.sp
            )
        }
        // Input over 50 characters is cut to its first 50 and a toast is shown. For example,
        // pasting 52 characters keeps 50. Focus drops the active certificate index and keeps focus.
        CommonFormRow(
            label = "中文姓名",
            value = nameState.value,
            placeholder = "与证件姓名一致",
            onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndex, false) },
            onValueChange = { nextValue ->
                nameState.value = nextValue.take(50)
                if (nextValue.length > 50) {
                    ToastTopUtil.pop("中文姓名最多50个字符", isError = true)
                }
            }
        )
        // Keeps only characters for which Char.isLetter is true, caps the result at 100 and
        // uppercases it with Locale.ROOT so the result does not change with device locale; for
        // example "zhang 3" becomes "ZHANG". isLetter also accepts non-Latin letters such as
        // Chinese characters.
        BilingualField(
            label = "英文姓",
            subLabel = "Surname",
            value = surNameState.value,
            placeholder = "如张开心填写为“ZHANG”",
            onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndex, false) },
            onChange = { nextValue ->
                surNameState.value = nextValue
                    .filter { it.isLetter() }
                    .take(100)
                    .uppercase(Locale.ROOT)
                if (nextValue.length > 100) {
                    // The check uses the raw input length, so 101 characters including one space
                    // still shows the toast while all 100 letters are kept.
                    ToastTopUtil.pop("英文姓最多100个字符", isError = true)
                }
            }
        )
        // Applies the same letter filter, 100-letter cap and uppercasing as the surname field,
        // writing to givenNamesState.
        BilingualField(
            label = "英文名",
            subLabel = "Given names",
            value = givenNamesState.value,
            placeholder = "如张开心填写为“KAIXIN”",
            onFocus = { dismissCertificateKeyboard(focusManager, activeCertificateIndex, false) },
            onChange = { nextValue ->
                givenNamesState.value = nextValue
                    .filter { it.isLetter() }
                    .take(100)
                    .uppercase(Locale.ROOT)
                if (nextValue.length > 100) {
                    ToastTopUtil.pop("英文名最多100个字符", isError = true)
                }
            }
        )
    }
}
