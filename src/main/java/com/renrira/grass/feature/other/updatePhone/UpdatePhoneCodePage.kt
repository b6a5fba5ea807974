/*
 * Screen for confirming a phone-number change with a verification code: it shows the target
 * number, a six-box digit entry and a resend control with a 59-second countdown. The page keeps
 * the code, countdown, submitting and resending states. Typed input is trimmed to at most six
 * digits, and once it holds six an effect calls submit. submit checks the code with the repository
 * and, on success, stores the phone in the session and pops back to the "accountSafe" destination.
 * The entry draws six boxes over a hidden text field that receives the keyboard input.
 */
package com.renrira.grass.feature.other.updatePhone

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdatePhoneCodePage(
    nav: NavController,
    session: SessionStore,
    auth: AuthRepository,
    phone: String,
) {
    val code = remember { mutableStateOf("") }
    // Seconds left before resending is allowed; a successful resend sets it back to 59.
    val countdown = remember { mutableStateOf(59) }
    val submitting = remember { mutableStateOf(false) }
    val resending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on the countdown value, so each decrement restarts the effect and it ticks once a
    // second, e.g. 59 becomes 58 after 1000 ms, until it reaches 0, where the effect does nothing.
    LaunchedEffect(countdown.value) {
        if (countdown.value > 0) {
            delay(1000)
            countdown.value -= 1
        }
    }

    // Runs whenever the code changes but submits only at exactly six characters; onCodeChange caps
    // the length at six, so no longer value reaches this check.
    LaunchedEffect(code.value) {
        if (code.value.length == 6) {
            // A second trigger while a check is in flight is ignored by submit's submitting guard;
            // after a failed check the code is cleared, so typing six digits again submits again.
            submit(scope, submitting, auth, phone, session, nav, code, code.value)
        }
    }

    GrassPage("", onBack = { nav.popBackStack() }) {
        Column(
            modifier = Modifier.padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GrassPageTopSpacer()

            Text(
                text = "验证码已发送至",
                color = GrassColors.primaryTextColor,
                fontSize = 13.7.sp,
                modifier = Modifier.padding(top = 45.dp),
            )
            Text(
                text = "+86 $phone",
                color = GrassColors.primaryTextColor,
                fontSize = 21.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp),
            )

            UpdatePhoneVerificationCodeInput(
                code = code.value,
                onCodeChange = { input -> code.value = input.filter(Char::isDigit).take(6) },
            )

            // The resend row is enabled, and fully opaque, only after the countdown hits zero and
            // while no resend is running; otherwise it is dimmed to 0.6.
            val canResend = countdown.value <= 0 && !resending.value
            Row(
                modifier = Modifier
                    .height(48.dp)
                    .alpha(if (canResend) 1f else 0.6f)
                    .clickable(enabled = canResend) {
                        // resending is set before the call and cleared after either result, which
                        // disables the row and swaps the label meanwhile; on error the countdown
                        // stays at 0, so the user can retry at once.
                        scope.launch {
                            resending.value = true
                            when (val result = auth.updatePhone(phone)) {
                                is CommonResult.Success -> countdown.value = 59
                                is CommonResult.Error -> ToastTopUtil.pop(result.message)
                            }
                            resending.value = false
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (resending.value) "发送中..." else "重新发送 ",
                    color = GrassColors.themeColor,
                    fontSize = 12.sp,
                )
                // The seconds suffix appears only while counting down and not resending, e.g.
                // "重新发送 42s".
                if (countdown.value > 0 && !resending.value) {
                    Text(
                        text = "${countdown.value}s",
                        color = GrassColors.themeColor,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Guards against overlapping checks with the submitting flag, then checks the code in the
 * composable's scope and handles success or failure.
 */
private fun submit(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    repository: AuthRepository,
    phone: String,
    session: SessionStore,
    nav: NavController,
    code: MutableState<String>,
    value: String,
) {
    // Returning early here makes repeated calls during one check a no-op.
    if (submitting.value) return
    submitting.value = true
    scope.launch {
        when (val result = repository.checkPhone(phone, value)) {
            is CommonResult.Success -> {
                // submitting is not reset on success, because the page is left right after.
                session.phone = phone
                ToastTopUtil.pop("手机号绑定成功", true)
                // With inclusive set to false, the stack is popped down to "accountSafe", which
                // stays on top.
                nav.popBackStack("accountSafe", false)
            }
            is CommonResult.Error -> {
                // Clearing the code and the flag lets the six-digit effect fire again on the next
                // full entry; a blank error message falls back to a default text.
                code.value = ""
                submitting.value = false
                ToastTopUtil.pop(result.message.ifBlank { "验证码错误" })
            }
        }
    }
}

/**
 * Six-box code entry: the real input is a BasicTextField with transparent text and cursor, and the
 * boxes are drawn from the code string.
 */
@Composable
private fun UpdatePhoneVerificationCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Runs once on first composition; after a 100 ms delay it focuses the hidden field and shows
    // the soft keyboard.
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
        val gap = 8.dp
        val miniMargin = 24.dp
        // Five separators sit between six boxes: four normal gaps plus one wider middle gap, so 4
        // × 8 + 24 = 56 dp of spacing.
        val totalGap = gap * 4 + miniMargin
        // Boxes share the remaining width, capped at 50 dp: at 300 dp wide each is (300 − 56) / 6
        // ≈ 40.7 dp, and at 400 dp it would be 57.3 but is capped to 50.
        val boxSize = minOf(50.dp, (maxWidth - totalGap) / 6)

        BasicTextField(
            value = code,
            onValueChange = { value -> onCodeChange(value) },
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
            // The separator before index 3 uses the wider margin, splitting the boxes into two
            // groups of three.
            repeat(6) { index ->
                if (index > 0) {
                    Spacer(
                        modifier = Modifier.size(
                            width = if (index == 3) miniMargin else gap,
                            height = 1.dp,
                        ),
                    )
                }
                val char = code.getOrNull(index)?.toString().orEmpty()
                // The box at index equal to the current length is highlighted as the next one to
                // fill; with all six digits entered, none is highlighted.
                val isFocused = code.length == index
                Surface(
                    modifier = Modifier.size(boxSize),
                    shape = RoundedCornerShape(6.dp),
                    color = GrassColors.surfaceColor,
                    border = BorderStroke(
                        width = if (isFocused) 2.dp else 0.dp,
                        color = if (isFocused) GrassColors.themeColor else GrassColors.transparentColor,
                    ),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = char,
                            color = GrassColors.primaryTextColor,
                            fontSize = 17.2.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The blinking bar is drawn only in the sixth box, and only when exactly
                        // five digits are entered.
                        if (code.length == 5 && index == 5) {
                            UpdatePhoneVerificationCursor()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdatePhoneVerificationCursor() {
    // Alpha goes from 1 to 0 over 600 ms and back, repeating for as long as the cursor is
    // composed.
    val transition = rememberInfiniteTransition(label = "update_phone_verification_cursor")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "update_phone_verification_cursor_alpha",
    )
    Box(
        modifier = Modifier
            .size(width = 3.dp, height = 20.dp)
            .alpha(alpha)
            .background(GrassColors.themeColor, RoundedCornerShape(4.dp)),
    )
}
