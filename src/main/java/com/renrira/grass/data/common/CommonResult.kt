/*
 * A two-case outcome: success carrying data, or error carrying a message.
 */
package com.renrira.grass.data.common

sealed interface CommonResult<out T> {
    data class Success<T>(val data: T) : CommonResult<T>
    data class Error(val message: String): CommonResult<Nothing>
}
