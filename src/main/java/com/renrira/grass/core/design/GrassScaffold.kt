/*
 * Builds shared Compose page chrome: a full-screen scaffold that draws the page content first and
 * lays a translucent, blurred title bar over it, plus spacers, a divider, a bottom action bar,
 * buttons and a card. The title bar overlaps the content instead of pushing it down, so pages add
 * their own top space with grassPageContentTopPadding or the top spacers, which add the status-bar
 * inset to a fixed offset. The title text, title slot and right actions all sit at the status-bar
 * inset plus fixed offsets and the shared down shift. Colours come from GrassColors.
 */
package com.renrira.grass.core.design

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared downward shift for the title text, the custom title slot and the right-side actions; the
 * global back button uses it minus 1.dp, giving a 5dp top padding.
 */
private val grassTitleBarDownShift = 6.dp

@Composable
fun GrassPage(
    title: String,
    onBack: (() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    rightText: String? = null,
    onRightClick: (() -> Unit)? = null,
    rightContent: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Window insets are zeroed and the padding argument is discarded, so neither system bars nor
    // the bottomBar reserve space for the content; pages must add their own spacers.
    Scaffold(
        bottomBar = {
            bottomBar?.invoke()
        },
        containerColor = GrassColors.backgroundColor,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
    ) { _ ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GrassColors.backgroundColor)
        ) {
            // Declared before the title bar in the same Box, so the title bar is drawn on top and
            // covers the top of this column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(GrassColors.backgroundColor)
            ) {
                content()
            }
            // No backgroundColor is passed, so the bar uses its default.
            GrassTitleBar(
                title = title,
                onBack = onBack,
                titleContent = titleContent,
                rightText = rightText,
                onRightClick = onRightClick,
                rightContent = rightContent
            )
        }
    }
}

/**
 * Picks the title slot (titleContent if given, else centred text) and one right action, in
 * priority order: rightContent, then the save button when rightText is exactly "保存" with a
 * handler, then clickable text when rightText is non-blank with a handler; otherwise nothing is
 * drawn on the right.
 */
@Composable
fun GrassTitleBar(
    title: String,
    onBack: (() -> Unit)? = null,
    backgroundColor: Color = GrassColors.backgroundColor,
    titleContent: (@Composable () -> Unit)? = null,
    rightText: String? = null,
    onRightClick: (() -> Unit)? = null,
    rightContent: (@Composable () -> Unit)? = null
) {
    // Status-bar top inset in pixels, converted to dp on the next line; for example, 72px at
    // density 3 gives 24.dp.
    val topPadding = WindowInsets.statusBars.getTop(LocalDensity.current)
    val topDp = with(LocalDensity.current) { topPadding.toDp() }
    // The background is fully transparent, so only the inner panel below gives the bar its colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 82.dp)
            .background(backgroundColor.copy(alpha = 0f)),
        contentAlignment = Alignment.TopStart
    ) {
        // Blur is only available from Android 12 on
        val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur applies to the whole 100.dp box, which softens the edges of the panel
            // inside it.
            Modifier.blur(32.dp)
        } else {
            // Below API 31 the panel is drawn with hard edges.
            Modifier
        }
        // The 70.dp+topDp panel is centred in this 100.dp+topDp box, so its top is at 15dp, and
        // then it is shifted up by topDp. Its bottom edge therefore always lands at 85dp from the
        // bar's top. With topDp 24 the panel spans -9dp to 85dp.
        Box(
            modifier = Modifier
                .height(100.dp + topDp)
                .fillMaxWidth()
                .then(blurModifier),
            contentAlignment = Alignment.Center
        ) {
            // The 0.98 alpha lets a trace of the content scrolled underneath show through the
            // panel.
            Box(
                modifier = Modifier
                    .height(70.dp + topDp)
                    .offset(y = -topDp)
                    .fillMaxWidth()
                    .background(GrassColors.backgroundColor.copy(alpha = 0.98f))
            )
        }
        if (titleContent != null) {
            // The custom title slot is 48dp tall, and its top sits at 10dp + topDp + 6dp, which is
            // 40dp with a 24dp status bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = 10.dp + topDp + grassTitleBarDownShift)
                    .height(48.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                titleContent()
            }
        } else {
            Column {
                // The equal weighted spacers on both sides split the leftover width evenly, which
                // centres the title horizontally.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    // The offset moves only where the text is drawn, not the row's measured size,
                    // so the row stays short while the text appears below the status bar.
                    Text(
                        text = title,
                        modifier = Modifier.offset(y = 10.dp + topDp + grassTitleBarDownShift),
                        color = GrassColors.titleBarFontColor,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.weight(1f))
            }
        }
        // rightContent wins over rightText even when a handler is set.
        if (rightContent != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = topDp + 5.dp + grassTitleBarDownShift)
                    .height(40.dp)
                    .padding(end = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                rightContent()
            }
        } else if (rightText == "保存" && onRightClick != null) {
            // A "save" action is shown as the dedicated save button instead of plain text
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = topDp + 5.dp + grassTitleBarDownShift)
                    .height(40.dp)
                    .padding(end = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                GrassSaveActionButton(
                    onClick = onRightClick
                )
            }
        } else if (!rightText.isNullOrBlank() && onRightClick != null) {
            // The 1.dp offset with a 48dp height centres the text at 25dp + topDp + shift, the
            // same centre as the 40dp boxes offset by 5dp. Clickable comes before padding, so the
            // 16dp side padding is part of the tap area.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = topDp + 1.dp + grassTitleBarDownShift)
                    .height(48.dp)
                    .clickable(onClick = onRightClick)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = rightText,
                    fontSize = 15.sp,
                    color = GrassColors.titleBarFontColor,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * A 40dp press-scale button holding a 25dp send icon; "保存" is its accessibility label.
 */
@Composable
fun GrassSaveActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    GrassPressScaleButton(
        onClick = onClick,
        modifier = modifier,
        size = 40.dp
    ) {
        Icon(
            imageVector = GrassIcons.Send,
            contentDescription = "保存",
            tint = GrassColors.titleBarFontColor,
            modifier = Modifier.size(25.dp)
        )
    }
}

/**
 * Status-bar height plus extraTop; with a 24dp status bar and the default 69dp this is 93dp, below
 * the 85dp panel edge.
 */
@Composable
fun grassPageContentTopPadding(extraTop: Dp = 69.dp): Dp {
    val density = LocalDensity.current
    val topPadding = WindowInsets.statusBars.getTop(density)
    return with(density) { topPadding.toDp() } + extraTop
}

/**
 * Default 53dp, so 77dp total with a 24dp status bar.
 */
@Composable
fun GrassPageTopSpacer(height: Dp = 53.dp) {
    Spacer(modifier = Modifier.height(grassPageContentTopPadding(height)))
}

/**
 * Form pages use 65dp, giving 89dp with a 24dp status bar.
 */
val GrassPageFormTopSpacing = 65.dp

@Composable
fun GrassPageFormTopSpacer() {
    GrassPageTopSpacer(height = GrassPageFormTopSpacing)
}

/**
 * A fixed height with no inset added, since the scaffold reserves no room for the bottom bar.
 */
@Composable
fun GrassPageBottomSpacer(height: Dp = 130.dp) {
    Spacer(modifier = Modifier.height(height))
}

/**
 * Takes 21dp in total: 10dp of space, a 1dp line, then 10dp of space.
 */
@Composable
fun GrassDivider() {
    Spacer(modifier = Modifier.height(10.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(GrassColors.lineColor)
    )
    Spacer(modifier = Modifier.height(10.dp))
}

@Composable
fun BottomActionBar(
    content: @Composable RowScope.() -> Unit
) {
    // The same value sets both the extra height and the row's bottom padding, so the 90dp area
    // stays above it.
    val bottomPadding = grassBottomSafePadding(30.dp, 8.dp)
    // Transparent with zero elevation, so the page content behind the bar stays visible.
    Surface(
        modifier = Modifier
            .height(90.dp + bottomPadding),
        color = GrassColors.transparentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box {
            Column {
                // Takes all spare height and pushes the row to the bottom of the surface.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = bottomPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    content()
                }
            }
        }
    }
}

@Composable
fun GrassBottomButton(
    text: String,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    height: Dp = 50.dp,
    cornerRadius: Dp = GrassButtonDefaults.cornerRadius,
    fontSize: TextUnit = 16.sp,
    contentColor: Color? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(cornerRadius)
    // This shadows the parameter, so any height below the minimum touch height is raised to it.
    val height = height.coerceAtLeast(GrassButtonDefaults.minimumTouchHeight)
    // The disabled check comes first, so a disabled button uses the muted colour whether filled or
    // not.
    val buttonColor = when {
        !enabled -> GrassColors.mutedTextColor.copy(alpha = 0.22f)
        filled -> GrassColors.themeColor
        else -> GrassColors.surfaceColor
    }
    Surface(
        modifier = modifier
            .height(height)
            .grassPressScaleClickable(onClick, 1.03f, enabled),
        shape = shape,
        color = buttonColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (filled) null else BorderStroke(1.dp, GrassColors.subtleBorderColor)
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = contentColor ?: when {
                    !enabled -> GrassColors.mutedTextColor
                    filled -> GrassColors.onThemeColor
                    else -> GrassColors.primaryTextColor
                },
                fontSize = fontSize,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun GlobalGrassBackButton(
    visible: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    closeStyle: Boolean = false
) {
    // When not visible, nothing is composed and no space is taken.
    if (!visible) return
    // The status-bar inset is applied first, then 12dp at the start and 5dp at the top.
    GrassPressScaleButton(
        onClick = onBack,
        modifier = modifier
            .statusBarsPadding()
            .padding(start = 12.dp, top = grassTitleBarDownShift - 1.dp)
    ) {
        // The round shadow comes from the shadow modifier with the raised elevation; the Surface's
        // own elevations are zero, so this is the only shadow.
        Surface(
            modifier = Modifier
                .size(40.dp)
                .shadow(
                    elevation = GrassElevation.raised,
                    shape = CircleShape,
                    ambientColor = GrassColors.softNeutralColor,
                    spotColor = GrassColors.softNeutralColor
                ),
            shape = CircleShape,
            color = GrassColors.surfaceColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            GlobalGrassBackButtonContent(closeStyle = closeStyle)
        }
    }
}

/**
 * A back chevron, or a close mark when closeStyle is set, centred in the round button.
 */
@Composable
private fun GlobalGrassBackButtonContent(closeStyle: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // The close mark is drawn at 18dp and the chevron at 16dp.
        GrassIcon(
            asset = if (closeStyle) GrassIcons.Close else GrassIcons.Back,
            contentDescription = if (closeStyle) "关闭" else "返回",
            color = GrassColors.iconColor,
            modifier = Modifier.size(if (closeStyle) 18.dp else 16.dp)
        )
    }
}

/**
 * A full-width surface with 14dp corners and 14dp inner padding around a column.
 */
@Composable
fun GrassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = GrassColors.surfaceColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            content = content
        )
    }
}
