package com.renrira.grass.core.payment

/**
 * Outcome of a payment: Success carries nothing, while Failure carries a message.
 */
sealed interface PayResult {
    data object Success : PayResult
    data class Failure(val message: String) : PayResult
}
