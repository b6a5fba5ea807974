/*
 * Gives the customer-service page a suspend entry point for ending the current service session. It
 * forwards the page's keyboard, focus and state holders to closeService.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.renrira.grass.data.customerService.CustomerServiceRepository
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage

/**
 * This only forwards its arguments and suspends until closeService returns, so it must be called
 * from a coroutine. The snapshot state is nullable here, unlike the non-null snapshot the list
 * content reads.
 */
internal suspend fun closeServiceAction(
    repository: CustomerServiceRepository,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    snapshot: MutableState<CustomerServiceConversationSnapshot?>,
    isClosingService: MutableState<Boolean>,
    conversations: MutableState<List<CustomerServiceConversation>>,
    messages: MutableState<List<CustomerServiceMessage>>,
    serverHasOlderMessages: MutableState<Boolean>,
    input: MutableState<String>,
    showCloseConfirmation: MutableState<Boolean>,
) {
    // Several holders are renamed on the way in: isClosingService becomes isConversationEnding,
    // serverHasOlderMessages becomes hasMoreMessages, and showCloseConfirmation becomes
    // isClosePromptVisible.
    closeService(
        repository = repository,
        keyboard = keyboardController,
        focus = focusManager,
        snapshot = snapshot,
        isConversationEnding = isClosingService,
        conversations = conversations,
        messages = messages,
        hasMoreMessages = serverHasOlderMessages,
        input = input,
        isClosePromptVisible = showCloseConfirmation,
    )
}
