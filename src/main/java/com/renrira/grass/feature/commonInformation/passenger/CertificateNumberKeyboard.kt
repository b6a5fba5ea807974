/*
 * Draws an on-screen keyboard for typing certificate numbers, in one of two layouts chosen by
 * CertificateKeyboardType: a numeric pad with an 'X' key, or a board of digits and uppercase
 * letters. Neither layout keeps any text. Every press is reported upward through onCharacter,
 * onBackspace or onDone, so the caller owns the entered value and checks it.
 * CertificateNumberKeyboard supplies the shared frame and the bottom inset, and each layout
 * arranges rows of CertificateKeyboardKey. That key composable handles clicks, haptic feedback and
 * the enabled flag the same way for every key.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassSafeArea

/**
 * The key area is a fixed 260dp plus the bottom safe-area inset. The inset is added to the height
 * here and taken off again as bottom padding in the inner Box, so the layouts always get 260dp
 * above it, centred and inset 10dp at the sides. enabled reaches every key, so passing false
 * blocks all three callbacks at once.
 */
@Composable
fun CertificateNumberKeyboard(
    type: CertificateKeyboardType,
    onCharacter: (Char) -> Unit,
    onBackspace: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val bottomSafeArea = GrassSafeArea.bottomDp
    // Only the top corners are rounded; the keyboard sits on the bottom edge.
    val shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(260.dp + bottomSafeArea)
            .clip(shape)
            .background(GrassColors.keyboardBackgroundColor)
            .border(BorderStroke(1.5.dp, GrassColors.keyboardBorderColor), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp)
                .padding(bottom = bottomSafeArea),
            contentAlignment = Alignment.Center,
        ) {
            // The type alone picks the layout, so changing it swaps the whole key set on the next
            // recomposition while the callbacks stay the same.
            when (type) {
                CertificateKeyboardType.IdCard -> IdCardKeyboard(
                    onCharacter,
                    onBackspace,
                    onDone,
                    enabled
                )

                CertificateKeyboardType.Passport -> PassportKeyboard(
                    onCharacter,
                    onBackspace,
                    onDone,
                    enabled
                )
            }
        }
    }
}

/**
 * Splits the width into a weighted 3×4 grid of character keys on the left and a fixed 68dp column
 * on the right holding backspace and the action key.
 */
@Composable
private fun IdCardKeyboard(
    onCharacter: (Char) -> Unit,
    onBackspace: () -> Unit,
    onDone: () -> Unit,
    enabled: Boolean
) {
    // null marks an empty cell. It still takes a weighted slot, so 'X' and '0' stay under the
    // first and second columns instead of stretching across the bottom row.
    val keys = listOf(
        listOf('1', '2', '3'),
        listOf('4', '5', '6'),
        listOf('7', '8', '9'),
        listOf('X', '0', null)
    )

    // The grid is 4 × 46dp plus 3 × 5.6dp gaps = 200.8dp tall. The right column is 2 × 97.6dp plus
    // one 8dp gap = 203.2dp. Centring both vertically splits the 2.4dp difference between top and
    // bottom.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            keys.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { character ->
                        if (character != null) {
                            CertificateKeyboardKey(
                                Modifier
                                    .weight(1f)
                                    .height(46.dp),
                                { onCharacter(character) },
                                character.toString(),
                                enabled = enabled
                            )
                        } else {
                            Spacer(
                                Modifier
                                    .weight(1f)
                                    .height(46.dp)
                            )
                        }
                    }
                }
            }
        }
        Column(
            modifier = Modifier.width(68.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Backspace shows only an icon, so its content description is the only label
            // accessibility services can read for it.
            CertificateKeyboardKey(
                Modifier
                    .fillMaxWidth()
                    .height(97.6.dp),
                onBackspace,
                vector = Icons.AutoMirrored.Rounded.Backspace,
                contentDescription = "\u5220\u9664",
                enabled = enabled
            )
            // The action key takes theme colours to stand apart from the character keys, and it
            // shows text only.
            CertificateKeyboardKey(
                Modifier
                    .fillMaxWidth()
                    .height(97.6.dp),
                onDone, "\u5b8c\u6210",
                background = GrassColors.keyboardActionColor,
                contentColor = GrassColors.onThemeColor,
                enabled = enabled
            )
        }
    }
}

/**
 * Four 42dp rows with 5dp gaps make 183dp. Every row adds up to ten weight units, so a weight-1
 * key is roughly the same width in each row.
 */
@Composable
private fun PassportKeyboard(
    onCharacter: (Char) -> Unit,
    onBackspace: () -> Unit,
    onDone: () -> Unit,
    enabled: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PassportCharacterRow("1234567890", enabled, onCharacter)
        PassportCharacterRow("QWERTYUIOP", enabled, onCharacter)
        // This row is built inline rather than through PassportCharacterRow because backspace
        // takes one key slot after the nine letters, giving ten slots to match the rows above.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            "ASDFGHJKL".forEach { character ->
                CertificateKeyboardKey(
                    Modifier
                        .weight(1f)
                        .height(42.dp),
                    { onCharacter(character) },
                    character.toString(),
                    enabled = enabled
                )
            }
            CertificateKeyboardKey(
                Modifier
                    .weight(1f)
                    .height(42.dp),
                onBackspace,
                vector = Icons.AutoMirrored.Rounded.Backspace,
                contentDescription = "\u5220\u9664",
                enabled = enabled
            )
        }
        // Spacer 1.5 + seven letters + action key 1.5 = 10 units. The spacer indents the letters,
        // and the action key gets the same extra width on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            Spacer(
                Modifier
                    .weight(1.5f)
                    .height(42.dp)
            )
            "ZXCVBNM".forEach { character ->
                CertificateKeyboardKey(
                    Modifier
                        .weight(1f)
                        .height(42.dp),
                    { onCharacter(character) },
                    character.toString(),
                    enabled = enabled
                )
            }
            CertificateKeyboardKey(
                Modifier
                    .weight(1.5f)
                    .height(42.dp),
                onDone, "\u5b8c\u6210",
                background = GrassColors.keyboardActionColor,
                contentColor = GrassColors.onThemeColor,
                enabled = enabled
            )
        }
    }
}

/**
 * Places one equally weighted key per character of the string. The digit row and the top letter
 * row both come through here.
 */
@Composable
private fun PassportCharacterRow(
    characters: String,
    enabled: Boolean,
    onCharacter: (Char) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        characters.forEach { character ->
            CertificateKeyboardKey(
                Modifier
                    .weight(1f)
                    .height(42.dp),
                { onCharacter(character) },
                character.toString(),
                enabled = enabled
            )
        }
    }
}

/**
 * Either vector or text is shown. If both are set, the icon wins and the text is ignored. With
 * neither, the key is a blank coloured box that still responds to clicks.
 */
@Composable
private fun CertificateKeyboardKey(
    modifier: Modifier,
    onClick: () -> Unit,
    text: String? = null,
    vector: ImageVector? = null,
    contentDescription: String? = null,
    background: Color = GrassColors.keyboardKeyColor,
    contentColor: Color = GrassColors.primaryTextColor,
    enabled: Boolean
) {
    // Remembered so the same interaction source survives recomposition. It goes to clickable
    // together with indication = null, which turns off the pressed ripple; haptic feedback is the
    // only press response.
    val interactionSource = remember { MutableInteractionSource() }
    val hapticFeedback = LocalHapticFeedback.current

    Box(
        modifier = modifier
            .clip(GrassButtonDefaults.shape)
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled
            ) {
                // The haptic runs before onClick, so every accepted press vibrates even if the
                // callback ignores the key. When enabled is false, clickable runs neither the
                // haptic nor the callback.
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        // The when has no else branch, which is why a key with neither content renders empty
        // instead of failing.
        when {
            vector != null -> Icon(
                imageVector = vector,
                contentDescription = contentDescription,
                modifier = Modifier.width(23.dp),
                tint = contentColor
            )

            text != null -> Text(
                text = text,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
