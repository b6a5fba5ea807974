/*
 * Wraps the customer-service HTTP endpoints and a per-account local chat cache in one repository.
 * Network calls go through ApiClient. Object responses pass through mapObject, which turns both
 * request errors and exceptions thrown while parsing into CustomerServiceResult.Error. The cache
 * methods hand straight off to CustomerServiceChatCache. Displayed and incoming messages can be
 * merged with or without saving the result.
 */
package com.renrira.grass.data.customerService

import android.content.Context
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.ApiResult
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.customerService.CustomerServiceConversation
import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot
import com.renrira.grass.domain.customerService.CustomerServiceMessage
import com.renrira.grass.domain.customerService.CustomerServiceTranscript
import org.json.JSONObject

class CustomerServiceRepository(
    private val api: ApiClient,
    context: Context,
    accountKey: () -> String,
) {
    /**
     * Uses the application context so the cache does not keep the caller's context. The account
     * key is passed on as a function, not read once here.
     */
    private val cache = CustomerServiceChatCache(context.applicationContext, accountKey)

    fun cachedSnapshot(): CustomerServiceConversationSnapshot? = cache.loadSnapshot()

    fun cachedTranscript(): CustomerServiceTranscript? = cache.loadTranscript()

    fun cacheSnapshot(snapshot: CustomerServiceConversationSnapshot) {
        cache.saveSnapshot(snapshot)
    }

    fun cacheTranscript(transcript: CustomerServiceTranscript) {
        cache.saveTranscript(transcript)
    }

    fun cachedMessages(conversationId: Long): List<CustomerServiceMessage> =
        cache.loadMessages(conversationId)

    /**
     * Merges the two lists and writes the result through the cache for this conversation.
     * mergeTimeline below only merges in memory and persists nothing.
     */
    fun mergeAndCacheMessages(
        conversationId: Long,
        displayed: List<CustomerServiceMessage>,
        incoming: List<CustomerServiceMessage>,
    ): List<CustomerServiceMessage> = cache.mergeAndSave(conversationId, displayed, incoming)

    fun mergeTimeline(
        displayed: List<CustomerServiceMessage>,
        incoming: List<CustomerServiceMessage>,
    ): List<CustomerServiceMessage> = mergeCustomerServiceMessages(displayed, incoming)

    suspend fun open(): CustomerServiceResult<CustomerServiceConversationSnapshot> =
        api.customService("/v1/user/support/open").mapObject(::snapshotFromJson)

    suspend fun current(): CustomerServiceResult<CustomerServiceConversationSnapshot> =
        api.customServiceGet("/v1/user/support/conversation").mapObject(::snapshotFromJson)

    /**
     * Both arguments go into the query string unchanged, so the defaults request
     * before_id=0&limit=30.
     */
    suspend fun transcript(
        beforeId: Long = 0,
        limit: Int = 30,
    ): CustomerServiceResult<CustomerServiceTranscript> =
        api.customServiceGet("/v1/user/support/transcript?before_id=$beforeId&limit=$limit").mapObject {
            CustomerServiceTranscript.fromJson(it)
        }

    /**
     * Array responses skip mapObject. Each object from objects() is mapped with fromJson, and any
     * exception fromJson throws here escapes this call instead of becoming an Error.
     */
    suspend fun messages(
        conversationId: Long,
        afterSeq: Long = 0,
        limit: Int = 500,
    ): CustomerServiceResult<List<CustomerServiceMessage>> =
        when (
            val result = api.customServiceArrayGet(
                "/v1/user/support/conversations/$conversationId/messages?after_seq=$afterSeq&limit=$limit",
            )
        ) {
            is ApiResult.Success -> CustomerServiceResult.Success(
                result.data.objects().map { CustomerServiceMessage.fromJson(it) },
            )
            is ApiResult.Error -> CustomerServiceResult.Error(result.message)
        }

    /**
     * The body always uses content_type 1 with an empty image field, so only text is sent.
     * replyMessageId defaults to 0.
     */
    suspend fun send(
        conversationId: Long,
        clientMessageId: String,
        text: String,
        replyMessageId: Long = 0,
    ): CustomerServiceResult<CustomerServiceMessage> =
        api.customService(
            "/v1/user/support/conversations/$conversationId/messages",
            JSONObject()
                .put("client_message_id", clientMessageId)
                .put("content_type", 1)
                .put("text", text)
                .put("image", "")
                .put("reply_message_id", replyMessageId),
        ).mapObject(CustomerServiceMessage::fromJson)

    /**
     * Sends a fixed reason text with every close request.
     */
    suspend fun close(conversationId: Long): CustomerServiceResult<CustomerServiceConversation> =
        api.customService(
            "/v1/user/support/conversations/$conversationId/close",
            JSONObject().put("reason", "用户结束服务"),
        ).mapObject(CustomerServiceConversation::fromJson)

    /**
     * Rebuilds a JSON object holding only conversation and queue_position. A missing conversation
     * becomes an empty object, and optLong turns a missing or non-numeric queue_position into 0. A
     * null from fromJson makes error() throw, and mapObject turns that into an Error carrying this
     * message.
     */
    private fun snapshotFromJson(data: JSONObject): CustomerServiceConversationSnapshot =
        CustomerServiceConversationSnapshot.fromJson(
            JSONObject()
                .put("conversation", data.optJSONObject("conversation") ?: JSONObject())
                .put("queue_position", data.optLong("queue_position")),
        ) ?: error("客服会话数据不完整")
}

// Maps a successful response through the mapper; mapper failures become errors.
private fun <T> ApiResult<JSONObject>.mapObject(
    mapper: (JSONObject) -> T,
): CustomerServiceResult<T> = when (this) {
    is ApiResult.Success -> runCatching { mapper(data) }.fold(
        onSuccess = { CustomerServiceResult.Success(it) },
        onFailure = { CustomerServiceResult.Error(it.message ?: "客服服务返回异常") },
    )
    is ApiResult.Error -> CustomerServiceResult.Error(message)
}
