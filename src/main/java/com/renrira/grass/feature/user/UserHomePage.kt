/*
 * Builds the user home screen: a page with a message button at its top right and two rounded cards
 * of tappable rows that lead to other routes. Each tap either navigates through the NavController
 * to a route string or opens the login sheet, depending on the session. The settings row is the
 * exception and always navigates. UserHomePage lays out the cards, UserRow draws one icon, title
 * and chevron row and takes its action as a lambda, and UserDivider draws the inset line between
 * rows. No state is held here, and login status is read from SessionStore on each click.
 */
package com.renrira.grass.feature.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPressScaleButton
import com.renrira.grass.core.design.grassPageContentTopPadding
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.feature.login.LoginSheetLauncher

@Composable
fun UserHomePage(
    nav: NavController,
    session: SessionStore,
    loginSheetLauncher: LoginSheetLauncher,
    modifier: Modifier = Modifier,
) {
    // This is read once per composition outside GrassPage and used as the inner Column's top
    // padding, so the list starts below whatever space the page reserves at its top.
    val contentTopPadding = grassPageContentTopPadding()
    // The caller's modifier is applied only to this outer Box; the inner layouts build their own
    // modifiers starting from Modifier.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        GrassPage(
            title = "我的",
            rightContent = {
                GrassPressScaleButton(
                    onClick = {
                        if (session.isLoggedIn) nav.navigate("stationMessages")
                        else loginSheetLauncher.show()
                    },
                    pressedScale = 1.08f,
                    size = 40.dp,
                ) {
                    GrassMessageIcon()
                }
            },
        ) {
            // spacedBy(10.dp) puts a 10dp gap between the two cards. The 16dp side padding here is
            // separate from the 16dp horizontal padding inside each row.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = contentTopPadding, end = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {

                // The clip and the Surface shape both use a 14dp radius. Change them together so
                // that row click highlights stay inside the same rounded outline as the card.
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)),
                    shape = RoundedCornerShape(14.dp),
                    color = GrassColors.surfaceColor,
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        UserRow(
                            title = "常用信息",
                            iconRes = R.drawable.user_common_info,
                            iconWidth = 15.dp,
                            iconHeight = 15.dp,
                            color = GrassColors.commonInfoAccentColor,
                        ) {
                            // This is the same gate as the message button: guests get the login
                            // sheet instead of the route. Each route string must match a
                            // destination registered in the NavController's graph, or navigate
                            // throws IllegalArgumentException.
                            if (session.isLoggedIn) nav.navigate("common/info")
                            else loginSheetLauncher.show()
                        }
                        // Dividers go only between rows, so a card of n rows has n - 1 dividers:
                        // two in this card and one in the next.
                        UserDivider()
                        UserRow(
                            title = "报销凭证",
                            iconRes = R.drawable.user_invoice,
                            iconWidth = 15.dp,
                            iconHeight = 15.dp,
                            color = GrassColors.invoiceAccentColor,
                        ) {
                            if (session.isLoggedIn) nav.navigate("invoice")
                            else loginSheetLauncher.show()
                        }
                        UserDivider()
                        UserRow(
                            title = "客服咨询",
                            iconRes = R.drawable.user_customer_service,
                            iconWidth = 15.dp,
                            iconHeight = 15.dp,
                            color = GrassColors.themeColor,
                        ) {
                            if (session.isLoggedIn) nav.navigate("customerService")
                            else loginSheetLauncher.show()
                        }
                    }
                }

                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)),
                    shape = RoundedCornerShape(14.dp),
                    color = GrassColors.surfaceColor,
                ) {
                    Column(horizontalAlignment = Alignment.Start) {
                        // The second card uses 18dp icons where the first uses 15dp, inside the
                        // same 30dp tile, so these glyphs fill more of their tile.
                        UserRow(
                            title = "我要吐槽",
                            iconRes = R.drawable.user_feedback,
                            iconWidth = 18.dp,
                            iconHeight = 18.dp,
                            color = GrassColors.feedbackAccentColor,
                        ) {
                            if (session.isLoggedIn) nav.navigate("feedback")
                            else loginSheetLauncher.show()
                        }
                        UserDivider()
                        UserRow(
                            title = "设置",
                            iconRes = R.drawable.user_settings,
                            iconWidth = 18.dp,
                            iconHeight = 18.dp,
                            color = GrassColors.placeholderTextColor,
                        ) {
                            // Settings is the only row without a login check, so guests can open
                            // it.
                            nav.navigate("settings")
                        }
                    }
                }

            }
        }
    }
}

/**
 * Draws one card row: a 30dp coloured tile holding a tinted icon, then the title, then a trailing
 * chevron. The tap action comes from the caller's lambda.
 */
@Composable
private fun UserRow(
    title: String,
    iconRes: Int,
    iconWidth: Dp,
    iconHeight: Dp,
    color: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Surface(
            modifier = Modifier.size(30.dp),
            shape = RoundedCornerShape(9.dp),
            color = color,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // iconWidth and iconHeight size the image inside the fixed 30dp tile. The tint
                // replaces the drawable's own colours with onThemeColor, so every row's glyph has
                // the same colour whatever the tile colour.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(iconWidth, iconHeight),
                    colorFilter = ColorFilter.tint(GrassColors.onThemeColor),
                )
            }
        }
        // weight(1f) gives the title all the width left after the tile and chevron, which pushes
        // the chevron to the row's end edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = GrassColors.primaryTextColor,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Both images pass a null contentDescription, so they carry no text of their own for
        // accessibility services.
        Image(
            painter = painterResource(R.drawable.common_chevron),
            contentDescription = null,
            modifier = Modifier.size(7.dp, 13.dp),
            colorFilter = ColorFilter.tint(GrassColors.mutedIconColor),
        )
    }
}

/**
 * Draws a 1dp line in the page background colour to separate rows within a card.
 */
@Composable
private fun UserDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 56.dp)
            .height(1.dp)
            .background(GrassColors.backgroundColor),
    )
}
