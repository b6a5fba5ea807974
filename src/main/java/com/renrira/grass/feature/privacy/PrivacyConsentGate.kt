/*
 * Keeps app content hidden behind a consent dialog until the user accepts, and stores the
 * acceptance through PrivacyConsentStore. PrivacyConsentGate reads the stored flag when its store
 * is first remembered. If the flag is set, it renders content directly. Otherwise it paints the
 * app background and shows PrivacyConsentDialog, which cannot be dismissed. Agreement links first
 * try an external viewer. If that fails, an in-app WebAnyPage replaces the dialog until its close
 * callback clears the chosen destination. Accepting saves on the IO dispatcher and disables all
 * four buttons while the save runs. A successful save calls onConfirmed and then shows content; a
 * failed one re-enables the dialog and shows a toast.
 */
package com.renrira.grass.feature.privacy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassDialogWindowScrim
import com.renrira.grass.core.design.GrassElevation
import com.renrira.grass.core.design.rememberGrassDialogScrimColor
import com.renrira.grass.core.privacy.PrivacyConsentStore
import com.renrira.grass.feature.other.WebAnyPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PrivacyConsentGate(
    onConfirmed: () -> Unit,
    onExit: () -> Unit,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Keyed on the application context, so the same store instance is reused across recompositions
    // instead of being rebuilt each time.
    val store = remember(applicationContext) { PrivacyConsentStore(applicationContext) }
    val coroutineScope = rememberCoroutineScope()
    // The flag is read once, synchronously, when the store is remembered. Later the gate only
    // changes it through the accept path, so a change made elsewhere in the store is not observed
    // here.
    var accepted by remember(store) { mutableStateOf(store.isAccepted()) }
    // Set while a save is in flight. It both drops repeated accept taps and is passed down to
    // disable every button in the dialog.
    var saving by remember { mutableStateOf(false) }
    // A non-null destination means the in-app agreement page is shown in place of the dialog.
    var inAppAgreement by remember { mutableStateOf<AgreementDestination?>(null) }

    // The remember calls above come before both early returns, so their state is kept whichever
    // branch renders on a given composition.
    if (accepted) {
        content()
        return
    }

    // The third argument clears the destination, which makes the next composition fall through to
    // the consent dialog again.
    inAppAgreement?.let { destination ->
        WebAnyPage(
            destination.url,
            destination.title,
            { inAppAgreement = null }
        )
        return
    }

    // Paints the app background beneath the dialog window, because content is not composed until
    // acceptance.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GrassColors.backgroundColor)
    )

    // Falls back to the in-app page when no app can open the link.
    val onUserAgreement: () -> Unit = {
        val destination = USER_AGREEMENT
        if (!openAgreementExternally(context, destination.url)) {
            inAppAgreement = destination
        }
    }
    // Same fallback as the user agreement handler, applied to the privacy policy destination.
    val onPrivacyPolicy: () -> Unit = {
        val destination = PRIVACY_POLICY
        if (!openAgreementExternally(context, destination.url)) {
            inAppAgreement = destination
        }
    }
    val onAccept: () -> Unit = {
        if (!saving) {
            // Set synchronously before launching, so a second tap in the same frame sees saving
            // and is ignored.
            saving = true
            coroutineScope.launch {
                // store.accept() runs off the main thread. Its Boolean result alone decides
                // between switching to content and retrying.
                val saved = withContext(Dispatchers.IO) {
                    store.accept()
                }
                // onConfirmed() runs before the gate switches to content. On success saving is
                // never cleared, because setting accepted replaces the dialog on the next
                // recomposition.
                if (saved) {
                    onConfirmed()
                    accepted = true
                } else {
                    // Clearing saving re-enables all buttons, so the user can tap accept again or
                    // decline.
                    saving = false
                    Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // Declining is blocked while saving, so onExit cannot race a pending accept.
    val onDecline: () -> Unit = {
        if (!saving) {
            onExit()
        }
    }

    // Receives saving so that the links, accept and decline controls all disable together during a
    // save.
    PrivacyConsentDialog(
        saving = saving,
        onUserAgreement = onUserAgreement,
        onPrivacyPolicy = onPrivacyPolicy,
        onAccept = onAccept,
        onDecline = onDecline
    )
}

/**
 * The dialog can only be left through its buttons. onDismissRequest does nothing, and back presses
 * and outside clicks are turned off. Width and insets are handled inside: platform default width
 * is off, so widthIn limits the width, and decorFitsSystemWindows is off, so safeDrawingPadding
 * keeps content clear of system bars.
 */
@Composable
private fun PrivacyConsentDialog(
    saving: Boolean,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val scrim = rememberGrassDialogScrimColor(GrassColors.strongScrimColor)
        GrassDialogWindowScrim(scrim)
        // propagateMinConstraints is false, so the centered Surface can be smaller than the
        // full-screen box.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(scrim)
                .safeDrawingPadding()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // For example, a maxHeight of 700dp gives 652dp. A maxHeight of 340dp gives 292dp,
            // which is raised to the 320dp floor.
            val maxSurfaceHeight = (maxHeight - 48.dp).coerceAtLeast(320.dp)
            // Fills the available width up to a cap of 360dp. Height is capped by
            // maxSurfaceHeight, and longer text scrolls inside.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 360.dp)
                    .heightIn(max = maxSurfaceHeight),
                shape = RoundedCornerShape(22.dp),
                color = GrassColors.surfaceElevatedColor,
                shadowElevation = GrassElevation.floating
            ) {
                // verticalScroll comes before padding, so the padding scrolls along with the text
                // instead of staying fixed at the edges.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "服务协议和隐私政策",
                        color = GrassColors.primaryTextColor,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 30.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "请你务必审慎阅读、充分理解《用户服务协议》和《隐私政策》的全部内容。" +
                                "《隐私政策》将向你说明我们如何收集、使用、存储和保护你的个人信息，以及你如何行使相关权利。" +
                                "我们仅会在你使用相应功能时，根据实际需要申请相关权限。" +
                                "点击“同意并接受”，表示你已阅读并同意上述协议。",
                        color = GrassColors.secondaryTextColor,
                        fontSize = 16.sp,
                        lineHeight = 25.sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Both link buttons share the saving flag, so no external view or in-app page
                    // can open while acceptance is being stored.
                    AgreementLinkButton(
                        text = "《用户服务协议》",
                        saving = saving,
                        onClick = onUserAgreement
                    )
                    AgreementLinkButton(
                        text = "《隐私政策》",
                        saving = saving,
                        onClick = onPrivacyPolicy
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Button(
                        onClick = onAccept,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = GrassButtonDefaults.minimumTouchHeight),
                        enabled = !saving,
                        shape = GrassButtonDefaults.shape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GrassColors.themeColor,
                            contentColor = GrassColors.onThemeColor,
                            disabledContainerColor = GrassColors.disabledControlColor,
                            disabledContentColor = GrassColors.disabledTextColor
                        )
                    ) {
                        // While saving, a small spinner replaces the label. The button is already
                        // disabled at that point, so taps do nothing.
                        if (saving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = GrassColors.disabledTextColor,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("同意并接受", fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Disabled during a save, in step with the check in onDecline.
                    OutlinedButton(
                        onClick = onDecline,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = GrassButtonDefaults.minimumTouchHeight),
                        enabled = !saving,
                        shape = GrassButtonDefaults.shape,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = GrassColors.secondaryTextColor,
                            disabledContentColor = GrassColors.disabledTextColor
                        ),
                        border = BorderStroke(1.dp, GrassColors.subtleBorderColor)
                    ) {
                        Text("不同意")
                    }
                }
            }
        }
    }
}

/**
 * Renders a full-width text button in the link color with at least the standard touch height, and
 * disables it while saving.
 */
@Composable
private fun AgreementLinkButton(
    text: String,
    saving: Boolean,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = GrassButtonDefaults.minimumTouchHeight),
        enabled = !saving,
        colors = ButtonDefaults.textButtonColors(
            contentColor = GrassColors.linkColor,
            disabledContentColor = GrassColors.disabledTextColor
        )
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The url is used both for the external view intent and for the in-app fallback. The title is
 * passed only to the in-app page.
 */
private val USER_AGREEMENT = AgreementDestination(
    title = "用户服务协议",
    url = "https://app.example/other/UserServiceAgreement.html"
)

private val PRIVACY_POLICY = AgreementDestination(
    title = "隐私政策",
    url = "https://app.example/other/PrivacyAgreement.html"
)

/** Returns false when no activity could be started for the url. */
private fun openAgreementExternally(context: Context, url: String): Boolean {
    // Any exception thrown by startActivity, not only the absence of a handling app, counts as
    // failure and triggers the in-app fallback. Success means only that startActivity returned
    // without throwing.
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess
}
