/*
 * Wraps the account endpoints in suspend calls that return CommonResult instead of throwing. Each
 * method sends a request through ApiClient: passport for login, phone and WeChat binding, and
 * grass for account deletion. An ApiResult.Error becomes a CommonResult.Error with the same
 * message, and a success becomes a parsed model or Unit. Any exception raised while calling or
 * parsing is caught and also becomes an Error.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.ApiResult
import org.json.JSONObject

class AuthRepository(private val api: ApiClient) {
    /**
     * LoginInfo.fromJson parses the success payload; a parse failure ends in the catch below
     * rather than escaping.
     */
    suspend fun loginInfo(): CommonResult<LoginInfo> = try {
        when (val result = api.passport("/v1/login_info")) {
            is ApiResult.Error -> CommonResult.Error(result.message)
            is ApiResult.Success -> CommonResult.Success(LoginInfo.fromJson(result.data))
        }
    } catch (e: Throwable) {
        // Falls back to a fixed message when the exception carries none, so the error text is
        // never null.
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun phoneCode(phone: String?): CommonResult<Unit> = try {
        // With org.json, putting a null phone removes the key, so the request then carries no
        // phone field.
        when (val result = api.passport("/v1/phoneCode", JSONObject().put("phone", phone))) {
            is ApiResult.Error -> CommonResult.Error(result.message)
            is ApiResult.Success -> CommonResult.Success(Unit)
        }
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun loginByPhone(phone: String?, code: String?): CommonResult<LoginToken> = try {
        // Exchanges the phone and code for a LoginToken parsed from the response; null arguments
        // are left out of the body in the same way.
        when (val result = api.passport("/v1/token_by_phone", JSONObject().put("code", code).put("phone", phone))) {
            is ApiResult.Error -> CommonResult.Error(result.message)
            is ApiResult.Success -> CommonResult.Success(LoginToken.fromJson(result.data))
        }
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun updatePhone(phone: String?): CommonResult<Unit> = try {
        // Only success or failure matters here, so mapUnit drops the response body.
        mapUnit(api.passport("/v1/updatePhone", JSONObject().put("phone", phone)))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun checkPhone(phone: String?, code: String?): CommonResult<Unit> = try {
        mapUnit(api.passport("/v1/checkPhone", JSONObject().put("phone", phone).put("code", code)))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun loginByWx(code: String?): CommonResult<LoginToken> = try {
        // Sends the WeChat code and, on success, parses the returned LoginToken.
        when (val result = api.passport("/v1/token_by_wx", JSONObject().put("code", code))) {
            is ApiResult.Error -> CommonResult.Error(result.message)
            is ApiResult.Success -> CommonResult.Success(LoginToken.fromJson(result.data))
        }
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun bindWx(code: String?): CommonResult<Unit> = try {
        mapUnit(api.passport("/v1/bindingWx", JSONObject().put("code", code)))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun unbindWx(): CommonResult<Unit> = try {
        // Sent without a body, unlike the other WeChat calls, which pass the code.
        mapUnit(api.passport("/v1/unBindingWx"))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun userDeletionStatus(): CommonResult<UserDeletionStatus> = try {
        // The three deletion calls go through grass, and each one parses the current
        // UserDeletionStatus from a successful reply.
        mapUserDeletionStatus(api.grass("/v1/user/del/status"))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun applyUserDeletion(): CommonResult<UserDeletionStatus> = try {
        mapUserDeletionStatus(api.grass("/v1/user/del"))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }

    suspend fun cancelUserDeletion(): CommonResult<UserDeletionStatus> = try {
        mapUserDeletionStatus(api.grass("/v1/user/del/cancel"))
    } catch (e: Throwable) {
        CommonResult.Error(e.message ?: "请求失败")
    }
}
