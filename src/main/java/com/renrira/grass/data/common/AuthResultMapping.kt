/*
 * Shared converters from ApiResult to CommonResult: errors keep the server message, and successes
 * yield Unit or a parsed UserDeletionStatus.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.ApiResult
import org.json.JSONObject

internal fun mapUnit(apiResult: ApiResult<JSONObject>): CommonResult<Unit> = when (apiResult) {
    is ApiResult.Error -> CommonResult.Error(apiResult.message)
    is ApiResult.Success -> CommonResult.Success(Unit)
}

internal fun mapUserDeletionStatus(apiResult: ApiResult<JSONObject>): CommonResult<UserDeletionStatus> =
    when (apiResult) {
        is ApiResult.Error -> CommonResult.Error(apiResult.message)
        is ApiResult.Success -> CommonResult.Success(
            UserDeletionStatus.fromJson(apiResult.data)
        )
    }

/**
 * Runs block and turns anything it throws into CommonResult.Error, using the same fallback text as
 * AuthRepository.
 */
private suspend inline fun <T> wrap(block: suspend () -> CommonResult<T>): CommonResult<T> = try {
    block()
} catch (t: Throwable) {
    CommonResult.Error(t.message ?: "请求失败")
}
