/*
 * Draws the customer service chat timeline and turns its time strings into display text. A message
 * row shows either a centred system notice or a bubble placed at the row's end or start. Each
 * bubble picks its corner shape, colours and tail side from whether the sender is the user. The
 * time helpers all share one parser and one China time zone. Timestamps made for the API use a
 * pattern that the parser reads back, and the divider and display helpers rely on that parser.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrira.grass.R
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun CustomerServiceMessageBubble(senderType: Int, text: String, replyText: String = "") {
    // Only senderType 2 renders as the user's own message; every other value, unknown ones included,
    // gets the other side's look.
    val isSelf = senderType == CustomerServiceMessage.SENDER_USER
    // The squared corner is bottom right for the user and bottom left for the other side, which is
    // where the tail image sits.
    val shape = if (isSelf) {
        AbsoluteRoundedCornerShape(
            topLeft = 8.dp,
            topRight = 8.dp,
            bottomLeft = 8.dp,
            bottomRight = 0.dp,
        )
    } else {
        AbsoluteRoundedCornerShape(
            topLeft = 8.dp,
            topRight = 8.dp,
            bottomLeft = 0.dp,
            bottomRight = 8.dp,
        )
    }

    // Bottom alignment keeps the 8 dp tail level with the bubble's squared bottom corner.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        if (!isSelf) {
            // This is the same tail drawable as the user's, flipped by scaleX -1 so it points
            // left, and tinted the surface colour to match this bubble.
            Image(
                painter = painterResource(R.drawable.custom_service_tail),
                contentDescription = null,
                modifier = Modifier
                    .width(6.dp)
                    .height(8.dp)
                    .scale(scaleX = -1f, scaleY = 1f),
                colorFilter = ColorFilter.tint(GrassColors.surfaceColor),
            )
        }
        // The bubble is 20 to 260 dp wide, so long text wraps inside 260 dp.
        Box(
            modifier = Modifier
                .widthIn(min = 20.dp, max = 260.dp)
                .background(if (isSelf) GrassColors.themeColor else GrassColors.surfaceColor, shape)
                .padding(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // A blank replyText hides the quoted box entirely.
                if (replyText.isNotBlank()) {
                    // The quote fills the bubble's inner width and is cut to two lines, so a long
                    // reply never outgrows the bubble.
                    Text(
                        text = replyText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (isSelf) GrassColors.controlOverlayColor else GrassColors.backgroundColor,
                                RoundedCornerShape(6.dp),
                            )
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = if (isSelf) GrassColors.onThemeColor.copy(alpha = 0.86f) else GrassColors.mutedTextColor,
                        fontSize = 12.sp,
                        maxLines = 2,
                    )
                }
                Text(
                    text = text,
                    color = if (isSelf) GrassColors.onThemeColor else GrassColors.primaryTextColor,
                    fontSize = 14.sp,
                )
            }
        }
        if (isSelf) {
            // This tail is not flipped and is tinted the theme colour, so it joins the user's
            // bubble on the right.
            Image(
                painter = painterResource(R.drawable.custom_service_tail),
                contentDescription = null,
                modifier = Modifier
                    .width(6.dp)
                    .height(8.dp),
                colorFilter = ColorFilter.tint(GrassColors.themeColor),
            )
        }
    }
}

// One timeline row: sender type 3 as a system notice, 2 (the user) at the end, others at the start.
@Composable
internal fun CustomerServiceMessageRow(
    message: CustomerServiceMessage,
    conversation: CustomerServiceConversation?,
    conversationIndex: Int?,
) {
    // A system message returns early with a notice, so it gets no bubble, no tail and not the 11
    // dp top padding below.
    if (message.senderType == CustomerServiceMessage.SENDER_SYSTEM) return CustomerServiceSystemNotice(text = message.text)
    Row(modifier = Modifier.fillMaxWidth().padding(top = 11.dp), verticalAlignment = Alignment.Top) {
        // The weighted spacer takes the free width and pushes the user's bubble to the end. A
        // sender type that is neither user nor agent gets no spacer on either side, so it stays at
        // the row's start.
        if (message.senderType == CustomerServiceMessage.SENDER_USER) Spacer(Modifier.weight(1f))
        CustomerServiceMessageBubble(senderType = message.senderType, text = message.text, replyText = message.replyText)
        if (message.senderType == CustomerServiceMessage.SENDER_AGENT) Spacer(Modifier.weight(1f))
    }
}

/**
 * Both state values are read during composition, so a change to either one redraws the label.
 */
@Composable
internal fun CustomerServiceStatusItem(
    snapshot: MutableState<CustomerServiceConversationSnapshot>,
    isLoadingTimeline: MutableState<Boolean>,
) = CustomerServiceTimelineLabel(customerServiceStatusText(snapshot.value, isLoadingTimeline.value))

@Composable
fun CustomerServiceSystemNotice(text: String) {
    // With 20 dp of side padding and a 300 dp width limit, the notice stays centred and wraps on
    // wide screens.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(GrassColors.selectionBackgroundColor, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = GrassColors.mutedTextColor,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * A divider is shown only when the gap is strictly more than an hour. For example, messages 3600
 * seconds apart get no divider, but 3601 seconds apart get one. The first message, which has no
 * previous time, gets none. So does an unreadable time, or a previous time later than the current
 * one.
 */
fun showCustomerServiceTimeDivider(
    previous: String?,
    current: String,
): Boolean {
    if (previous == null) return false
    val currentTime = parseCustomerServiceTime(current) ?: return false
    val previousTime = parseCustomerServiceTime(previous) ?: return false
    return Duration.between(previousTime, currentTime).seconds > 3600
}

fun customerServiceChatTimeText(value: String): String {
    // Offset or UTC inputs are shown in China time. An unreadable value is shown as it came, with
    // only the 'T' swapped for a space.
    val local = parseCustomerServiceTime(value)?.atZone(CHINA_ZONE) ?: return value.replace('T', ' ')
    val now = LocalDateTime.now(CHINA_ZONE)
    // A time from the current year drops the year and shows as month-day hour:minute. Any other
    // year shows the full date.
    return local.format(if (local.year == now.year) CHAT_TIME else CHAT_TIME_WITH_YEAR)
}

/**
 * This gives "yyyy-MM-dd HH:mm:ss" in China time, the first local format the parser tries.
 */
fun customerServiceApiTimestamp(): String =
    LocalDateTime.now(CHINA_ZONE).format(CHAT_API_TIME)

// Tries offset and instant forms first, then local formats read as China time.
private fun parseCustomerServiceTime(value: String): Instant? {
    val normalized = value.trim()
    // A blank input returns null, so each caller falls back to its own default.
    if (normalized.isEmpty()) return null
    // runCatching turns each failed parse into null so the next form is tried. The result is null
    // only when every form fails.
    return runCatching { OffsetDateTime.parse(normalized).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(normalized) }.getOrNull()
        ?: listOf(
            CHAT_API_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
        ).firstNotNullOfOrNull { formatter ->
            runCatching {
                // A time with no offset is taken as China local time, matching how
                // customerServiceApiTimestamp writes it.
                LocalDateTime.parse(normalized, formatter).atZone(CHINA_ZONE).toInstant()
            }.getOrNull()
        }
}

/**
 * The same zone is used to read local times and to show every time, so parsing and formatting stay
 * in one clock.
 */
private val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val CHAT_API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val CHAT_TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm")
private val CHAT_TIME_WITH_YEAR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
