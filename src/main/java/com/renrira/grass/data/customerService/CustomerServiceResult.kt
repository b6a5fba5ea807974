/*
 * Represents an outcome as either a Success holding typed data or an Error holding a message.
 */
package com.renrira.grass.data.customerService

sealed interface CustomerServiceResult<out T> {
    data class Success<T>(val data: T) : CustomerServiceResult<T>
    data class Error(val message: String) : CustomerServiceResult<Nothing>
}
