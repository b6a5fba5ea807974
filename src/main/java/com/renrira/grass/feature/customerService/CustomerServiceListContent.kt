/*
 * Builds the customer-service chat as a single lazy list. The list holds a status row, then an
 * empty-history hint when needed, then one block per displayed conversation (a session divider
 * followed by that conversation's messages), and finally a bottom spacer. Messages are grouped by
 * matching their conversationId against each conversation's id. Session numbering uses the full
 * conversations list, not the displayed subset. The MutableState parameters are only read here and
 * passed down, so whoever owns them must update them.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

@Composable internal fun BoxScope.CustomerServiceListContent(
    contentTopPadding: Dp,
    listState: LazyListState,
    displayedConversations: List<CustomerServiceConversation>,
    snapshot: MutableState<CustomerServiceConversationSnapshot>,
    isLoadingTimeline: MutableState<Boolean>,
    messages: MutableState<List<CustomerServiceMessage>>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    displayedMessages: List<CustomerServiceMessage>,
    chatBottomSpacer: Dp,
    modifier: Modifier,
) {
    // Horizontal padding is a fixed 11dp and the top padding comes from the caller. Bottom padding
    // is 0 because the last item adds the bottom gap as a spacer.
    LazyColumn(
        state = listState,
        modifier = modifier,
        contentPadding = PaddingValues(
            start = 11.dp,
            top = contentTopPadding,
            end = 11.dp,
            bottom = 0.dp,
        ),
    ) {
        // The status row has a fixed key, so it stays first and keeps its item state when the
        // items below it change.
        item(key = "customer-service-status") {
            CustomerServiceStatusItem(
                snapshot = snapshot,
                isLoadingTimeline = isLoadingTimeline,
            )
        }
        // The hint checks the raw messages and conversations lists, not the displayed ones. It
        // also waits until no timeline load is running, so it does not appear during the first
        // fetch.
        if (
            messages.value.isEmpty() &&
            conversations.value.isEmpty() &&
            !isLoadingTimeline.value
        ) {
            item(key = "customer-service-empty") {
                customerServiceHistoryHint()
            }
        }
        // Each conversation scans the whole displayedMessages list, so a message whose
        // conversationId matches no displayed conversation is never shown.
        displayedConversations.forEach { conversation ->
            val conversationMessages = displayedMessages.filter {
                it.conversationId == conversation.id
            }
            // indexOfFirst gives -1 for an id not found in conversations, so the ordinal becomes 0
            // in that case. A conversation at index 2 gets sequence 3.
            val ordinal = conversations.value.indexOfFirst { it.id == conversation.id } + 1
            // LazyColumn needs every key to be unique. The "customer-service-session-" prefix
            // keeps divider keys apart from message keys and from the two fixed keys.
            item(key = "customer-service-session-${conversation.id}") {
                CustomerServiceSessionDivider(conversation = conversation, sequence = ordinal)
            }
            // Message keys are prefixed with the conversation id, so the same stableKey in two
            // conversations does not collide.
            itemsIndexed(
                conversationMessages,
                key = { index, item ->
                    "${conversation.id}-${item.stableKey(index)}"
                },
            ) { index, message ->
                val previousMessage = conversationMessages.getOrNull(index - 1)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // previousMessage is null for the first message of each conversation, so that
                    // message is compared against null rather than the last message of the
                    // previous session.
                    if (
                        showCustomerServiceTimeDivider(
                            previousMessage?.createdAt,
                            message.createdAt,
                        )
                    ) {
                        CustomerServiceTimelineLabel(
                            text = customerServiceChatTimeText(message.createdAt),
                        )
                    }
                    // Sender type 3 is shown as a system notice instead of a bubble.
                    if (message.senderType == CustomerServiceMessage.SENDER_SYSTEM) {
                        CustomerServiceSystemNotice(text = message.text)
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 11.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Sender type 2 is pushed to the end, sender type 1 stays at the start.
                            if (message.senderType == CustomerServiceMessage.SENDER_USER) {
                                Spacer(Modifier.weight(1f))
                            }
                            CustomerServiceMessageBubble(
                                senderType = message.senderType,
                                text = message.text,
                                replyText = message.replyText,
                            )
                            // The weighted spacer after the bubble takes the leftover width. Any
                            // other non-system sender type gets no spacer on either side, so its
                            // bubble stays at the start.
                            if (message.senderType == CustomerServiceMessage.SENDER_AGENT) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // This is the only item without a key. It supplies the bottom gap, sized by
        // chatBottomSpacer, in place of content padding.
        item {
            GrassPageBottomSpacer(chatBottomSpacer)
        }
    }
}
