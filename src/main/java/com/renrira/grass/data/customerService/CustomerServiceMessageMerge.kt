/*
 * Merges existing and incoming messages into one list, treating two messages as the same when they
 * share a positive id or a non-blank client message id. A repeated message overwrites the earlier
 * entry in place, so each message keeps the position of its first appearance.
 */
@file:JvmName("CustomerServiceChatCacheKt")

package com.renrira.grass.data.customerService

import com.renrira.grass.domain.customerService.CustomerServiceMessage

internal fun mergeCustomerServiceMessages(
    existing: List<CustomerServiceMessage>,
    incoming: List<CustomerServiceMessage>
): List<CustomerServiceMessage> {
    val merged = mutableListOf<CustomerServiceMessage>()

    // Returns the first merged slot that matches by id or client id, or -1 when none does.
    fun index(message: CustomerServiceMessage): Int {
        return merged.indexOfFirst { item ->
            (message.id > 0 && item.id == message.id) ||
                (message.clientMessageId.isNotBlank() && item.clientMessageId == message.clientMessageId)
        }
    }

    (existing + incoming).forEach { message ->
        val existingIndex = index(message)
        // For example, an incoming message with id 7 that matches an entry whose client id matched
        // earlier replaces that entry rather than being appended.
        if (existingIndex < 0) {
            merged.add(message)
        } else {
            // A message already confirmed by the server is not replaced by an unconfirmed local copy.
            if (message.id <= 0 && merged[existingIndex].id > 0) return@forEach
            merged[existingIndex] = message
        }
    }
    return merged
}
