package com.renrira.grass.data.planeDemand

import com.renrira.grass.core.network.ApiResult

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Returns the payload of the last `data:` line of an event-stream text with the
 * "data:" prefix stripped, or an empty string when there is no such line.
 */
fun parsePlaneDemandEventData(text: String): String {
    return text.lineSequence()
        .lastOrNull { it.startsWith("data:") }
        ?.removePrefix("data:")
        .orEmpty()
}

/**
 * Turns any thrown exception except cancellation into RepoResult.Error, using its message or a fixed fallback text
 * when the message is null.
 */
internal suspend fun <T> wrap(block: suspend () -> RepoResult<T>): RepoResult<T> {
    return try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        RepoResult.Error(throwable.message ?: "请求失败")
    }
}

/**
 * mapper runs only on success, and an exception it throws is not caught here.
 */
internal fun <T> ApiResult<JSONObject>.map(mapper: (JSONObject) -> T): RepoResult<T> {
    return when (this) {
        is ApiResult.Success -> RepoResult.Success(mapper(data))
        is ApiResult.Error -> RepoResult.Error(message)
    }
}
