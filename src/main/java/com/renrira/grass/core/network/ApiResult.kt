/*
 * Represents a call's outcome as typed data or a numeric error code with message.
 */
package com.renrira.grass.core.network

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Error(val code: Int, val message: String) : ApiResult<Nothing>
}
