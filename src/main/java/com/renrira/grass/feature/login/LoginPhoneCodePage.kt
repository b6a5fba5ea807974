/*
 * Shows a phone-login screen where the user types a six-digit SMS code, sends it without a button
 * press, and can ask for a new code once a countdown ends. LoginPhoneCodePage keeps the code text,
 * a seconds counter and a submitting flag in remembered state. VerificationCodeInput draws six
 * boxes over a hidden text field and passes edits back; the page keeps only digits and at most six
 * of them. Reaching six characters triggers submit, which calls auth.loginByPhone in the page
 * scope; on success it saves the phone and token in the session and then opens "main".
 */
package com.renrira.grass.feature.login

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginPhoneCodePage(
    nav: NavController,
    session: SessionStore,
    auth: AuthRepository,
    phone: String,
) {
    val code = remember { mutableStateOf("") }
    // The countdown starts at 59, and the resend row stays disabled while the counter is above
    // zero.
    val remainingSeconds = remember { mutableStateOf(59) }
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect is keyed on the counter, so each decrement cancels this run and starts a new one,
    // giving one tick per second (59, 58, … 0). At zero the check fails and ticking stops. Setting
    // the value above zero again changes the key and restarts the countdown.
    LaunchedEffect(remainingSeconds.value) {
        if (remainingSeconds.value > 0) {
            delay(1_000)
            remainingSeconds.value -= 1
        }
    }

    fun submit(value: String) {
        // The flag blocks duplicate requests while one is in flight. Only the error branch clears
        // it, so after a success it stays set while the page navigates away.
        if (submitting.value) return
        submitting.value = true
        scope.launch {
            when (val result = auth.loginByPhone(phone, value)) {
                is CommonResult.Success -> {
                    session.phone = phone
                    session.token = result.data.accessToken
                    ToastTopUtil.pop("登录成功", success = true)
                    // popUpTo("main") with inclusive removes any existing "main" entry and the
                    // pages above it, so this login screen leaves the back stack.
                    nav.navigate("main") {
                        popUpTo("main") { inclusive = true }
                    }
                }
                is CommonResult.Error -> {
                    // Emptying the code clears the boxes, and resetting the flag lets the next
                    // six-digit entry submit again. A blank server message falls back to a fixed
                    // text.
                    code.value = ""
                    submitting.value = false
                    ToastTopUtil.pop(result.message.ifBlank { "验证码错误" }, isError = true)
                }
            }
        }
    }

    // Runs after every change to the code text and submits only at exactly six characters. Because
    // errors reset the code to "", typing the same six digits again counts as a new change and
    // resubmits.
    LaunchedEffect(code.value) {
        if (code.value.length == 6) {
            submit(code.value)
        }
    }

    GrassPage(
        title = "",
        onBack = { nav.popBackStack() },
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GrassPageTopSpacer()
            Text(
                text = "验证码已发送至",
                modifier = Modifier.padding(top = 45.dp),
                color = GrassColors.primaryTextColor,
                fontSize = 13.7.sp,
            )
            Text(
                text = "+86 $phone",
                modifier = Modifier.padding(top = 10.dp),
                color = GrassColors.primaryTextColor,
                fontSize = 21.5.sp,
                fontWeight = FontWeight.Bold,
            )
            VerificationCodeInput(
                code = code.value,
                onCodeChange = { value -> code.value = value.filter(Char::isDigit).take(6) },
            )
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clickable(enabled = remainingSeconds.value <= 0) {
                        scope.launch {
                            resendCode(auth, phone, remainingSeconds)
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text("重新发送 ", color = GrassColors.themeColor, fontSize = 12.sp)
                // The seconds suffix appears only while counting down; at zero just the resend
                // text remains.
                if (remainingSeconds.value > 0) {
                    Text("${remainingSeconds.value}s", color = GrassColors.themeColor, fontSize = 12.sp)
                }
            }
            // The weighted spacer fills the leftover height of the column, which keeps the content
            // near the top.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun VerificationCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so this runs once when the input enters composition. After 100 ms it focuses
    // the hidden field and shows the soft keyboard if a controller exists.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 30.dp),
    ) {
        // Six boxes share the width with four 8 dp gaps and one 24 dp gap, capped at 50 dp. At 300
        // dp wide: (300 − 32 − 24) / 6 ≈ 40.7 dp; at 400 dp the result of 57.3 dp is capped to 50.
        val boxSize = minOf(50.dp, (maxWidth - 8.dp * 4 - 24.dp) / 6)

        // Invisible field that takes the input; the boxes below only display it.
        BasicTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(boxSize)
                .focusRequester(focusRequester),
            textStyle = TextStyle(color = GrassColors.transparentColor),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(GrassColors.transparentColor),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(6) { index ->
                if (index > 0) {
                    // Gaps are 8 dp, except a 24 dp gap before the fourth box, which splits the
                    // code into two groups of three.
                    Spacer(modifier = Modifier.size(if (index == 3) 24.dp else 8.dp, 1.dp))
                }
                // Slots past the typed length get an empty string, which leaves the box blank.
                val char = code.getOrNull(index)?.toString().orEmpty()
                // The box at index code.length is the next one to fill and gets a 2 dp theme
                // border. With all six digits typed, no index matches, so no box is highlighted.
                Surface(
                    modifier = Modifier.size(boxSize),
                    shape = RoundedCornerShape(6.dp),
                    color = GrassColors.surfaceColor,
                    border = BorderStroke(
                        width = if (code.length == index) 2.dp else 0.dp,
                        color = if (code.length == index) GrassColors.themeColor else GrassColors.transparentColor,
                    ),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        when {
                            char.isNotEmpty() -> Text(
                                text = char,
                                color = GrassColors.primaryTextColor,
                                fontSize = 18.sp,
                            )
                            // The blinking cursor appears only in that next empty slot, never in a
                            // filled one.
                            code.length == index -> VerificationCursor()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun VerificationCursor() {
    // Alpha fades from 1 to 0 over 600 ms and then reverses, so one full blink takes 1.2 s and
    // repeats while the cursor is shown.
    val transition = rememberInfiniteTransition(label = "verification_cursor")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "verification_cursor_alpha",
    )
    Box(
        modifier = Modifier
            .size(width = 3.dp, height = 20.dp)
            .alpha(alpha)
            .background(GrassColors.themeColor, RoundedCornerShape(4.dp)),
    )
}
