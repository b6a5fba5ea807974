/*
 * Draws a stateless consent row: a tappable circular checkbox followed by a one-line sentence that
 * links to the service agreement and the privacy policy. The caller owns the checked state.
 * Tapping the box only reports the negated value through onCheckedChange, so the visual toggles
 * once the caller passes the new state back in. The two bold link texts call their own callbacks
 * and never change the checked state.
 */
package com.renrira.grass.feature.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.core.design.GrassColors

@Composable
fun LoginAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyAgreement: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 25dp box is the touch target, larger than the 15–17dp circle drawn inside it.
        Box(
            modifier = Modifier
                .size(25.dp)
                .clickable { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center,
        ) {
            // When checked, this draws a 17dp filled theme-colored circle with no border; when
            // unchecked, a 15dp transparent circle with a 1dp muted outline.
            Surface(
                modifier = Modifier.size(if (checked) 17.dp else 15.dp),
                shape = CircleShape,
                color = if (checked) GrassColors.themeColor else GrassColors.transparentColor,
                border = if (checked) null else BorderStroke(1.dp, GrassColors.mutedTextColor),
            ) {
                if (checked) {
                    // The check is decorative, so contentDescription is null.
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = GrassColors.onThemeColor,
                    )
                }
            }
        }
        // maxLines = 1 on each piece keeps every segment of the sentence from wrapping.
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "已阅读并同意 APP 的", color = GrassColors.mutedTextColor, fontSize = 11.sp, maxLines = 1)
            // Link texts are 12sp bold, set against the 11sp muted connector text.
            Text(
                text = "服务协议",
                modifier = Modifier.clickable(onClick = onUserAgreement),
                color = GrassColors.primaryTextColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(text = "和", color = GrassColors.mutedTextColor, fontSize = 11.sp, maxLines = 1)
            Text(
                text = "隐私政策",
                modifier = Modifier.clickable(onClick = onPrivacyAgreement),
                color = GrassColors.primaryTextColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
