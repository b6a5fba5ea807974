/*
 * Converts network ApiResult JSON into CommonResult values and merges paged trip lists. mergeTrips
 * keeps the current order and appends only trips whose category-prefixed identity key is new.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.ApiResult
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.common.TripInfo
import org.json.JSONObject

// Appends incoming trips whose pagination key is not already present.
internal fun mergeTrips(
    current: List<TripInfo>,
    incoming: List<TripInfo>,
): List<TripInfo> {
    // The set starts with the current keys, and add returns false on a repeat. So the filter also
    // drops duplicates within incoming: two incoming trips with id 5 append only the first.
    val existingKeys = linkedSetOf<String>().also { keys ->
        current.forEach { trip -> keys += trip.paginationKey() }
    }
    return current + incoming.filter { trip -> existingKeys.add(trip.paginationKey()) }
}

// Prefers the order number, then the id, then the trip's content as the identity key.
private fun TripInfo.paginationKey(): String = when {
    // The category prefix keeps equal order numbers or ids from different categories distinct.
    orderNo.isNotBlank() -> "$category-order-$orderNo"
    id > 0L -> "$category-id-$id"
    else -> "$category-content-$sourceKey-$timeText-$title"
}

/**
 * Yields null when the string is not a parsable JSON object, because runCatching catches the parse
 * error.
 */
internal fun invoiceSplitPassengerId(value: String): Long? =
    runCatching { JSONObject(value).longOrNull("id") }.getOrNull()

private fun <T, K> List<T>.upsert(
    value: T,
    key: (T) -> K,
): List<T> {
    val index = indexOfFirst { key(it) == key(value) }
    return if (index < 0) this + value else toMutableList().apply { this[index] = value }
}

private suspend fun <T> wrap(block: suspend () -> CommonResult<T>): CommonResult<T> = try {
    block()
} catch (error: Throwable) {
    CommonResult.Error(error.message ?: "请求失败")
}

internal fun <T> map(result: ApiResult<JSONObject>, mapper: (JSONObject) -> T): CommonResult<T> = when (result) {
    is ApiResult.Success -> CommonResult.Success(mapper(result.data))
    is ApiResult.Error -> CommonResult.Error(result.message)
}

/**
 * A missing or non-array key gives a successful empty list rather than an error.
 */
internal fun <T> mapList(result: ApiResult<JSONObject>, key: String, mapper: (JSONObject) -> T): CommonResult<List<T>> =
    map(result) { data -> (data.optJSONArray(key)?.objects() ?: emptyList()).map(mapper) }
