/*
 * Holds either a WeChat authorization code on success or an error message.
 */
package com.renrira.grass.core.auth

sealed interface WechatAuthResult {
    data class Success(val code: String) : WechatAuthResult
    data class Error(val message: String) : WechatAuthResult
}
