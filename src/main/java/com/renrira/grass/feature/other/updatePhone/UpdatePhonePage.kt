/*
 * Shows a page where the user types a phone number to bind, focuses the field and raises the
 * keyboard on entry, and submits the number from a bottom button. The typed text and a requesting
 * flag are remembered state. The button reads both to choose its label and whether it is enabled,
 * and passes both state holders, with the auth repository and nav controller, to submitPhone
 * inside a coroutine. The button's bottom padding depends on whether the on-screen keyboard
 * currently takes space.
 */
package com.renrira.grass.feature.other.updatePhone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.grassBottomSafePadding
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.feature.login.LoginPhoneField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdatePhonePage(nav: NavController, auth: AuthRepository) {
    // Raw field text. The button only enables when this is exactly 11 characters long.
    val phone = remember { mutableStateOf("") }
    // While true, the button shows the sending label and is disabled, so repeated taps cannot
    // start a second submit.
    val requesting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // A bottom IME inset above zero is taken to mean the keyboard is showing. This is re-read on
    // each recomposition as the inset changes.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // With the keyboard up, imePadding on the button box already lifts it, so only a small 12dp
    // gap is added. Otherwise the safe-area helper supplies the padding.
    val bottomButtonPadding = if (imeVisible) 12.dp else grassBottomSafePadding(45.dp, 12.dp)
    val phoneTextStyle = TextStyle(
        color = GrassColors.primaryTextColor,
        fontSize = 15.5.sp,
        lineHeight = 20.sp,
    )

    LaunchedEffect(Unit) {
        // Wait briefly before grabbing focus and showing the keyboard.
        delay(100)
        // This works only once the FocusRequester is attached to the field through
        // LoginPhoneField. If no keyboard controller is available, the show call is skipped.
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    GrassPage(
        title = "",
        onBack = { nav.popBackStack() },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GrassPageTopSpacer()
            Text(
                text = "绑定手机号",
                color = GrassColors.primaryTextColor,
                fontSize = 21.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 50.dp),
            )
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = GrassColors.surfaceColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 46.dp)
                    .height(52.dp),
            ) {
                LoginPhoneField(focusRequester, phoneTextStyle, phone.value) { phone.value = it }
            }

            // Takes all leftover column height, pushing the button box to the bottom of the page.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .padding(bottom = bottomButtonPadding),
            ) {
                GrassBottomButton(
                    text = if (requesting.value) "发送中..." else "下一步",
                    enabled = phone.value.length == 11 && !requesting.value,
                    onClick = {
                        scope.launch {
                            // Runs in the page's composition scope, so the coroutine is cancelled
                            // if the page leaves composition.
                            submitPhone(auth, nav, requesting, phone)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
