/*
 * Wraps one shared OkHttp client to call several backend services over HTTP and to build WebSocket
 * requests. Each public suspend method switches to the IO dispatcher, builds a URL from the config
 * and hands off to post or getEnvelope. Those check connectivity, run the call synchronously,
 * parse a JSON envelope and turn it into an ApiResult. A 401 code in the envelope clears the
 * stored session. grassEvent instead returns the whole event-stream response as raw text.
 */
package com.renrira.grass.core.network

import android.content.Context
import com.renrira.grass.core.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ApiClient(
    private val context: Context,
    private val config: GrassNetworkConfig = GrassNetworkConfig.pro
) {
    private val session = SessionStore(context)
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * These timeouts, the 25-second ping interval and the header interceptor apply to every call,
     * WebSockets included, since webSocketClient hands out this same instance; the interceptor
     * gets applicationContext rather than the context passed in.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .addInterceptor(GrassHeaderInterceptor(context.applicationContext, session, config.headers))
        .build()

    suspend fun grass(path: String, body: JSONObject = JSONObject()): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        post(config.grassUrl(path), body)
    }

    suspend fun passport(path: String, body: JSONObject = JSONObject()): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        post(config.passportUrl(path), body)
    }

    suspend fun pay(path: String, body: JSONObject = JSONObject()): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        post(config.payUrl(path), body)
    }

    suspend fun aircraft(path: String, body: JSONObject = JSONObject()): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        post(config.aircraftUrl(path), body)
    }

    suspend fun customService(path: String, body: JSONObject = JSONObject()): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        post(config.customServiceUrl(path), body)
    }

    suspend fun customServiceGet(path: String): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        getObject(config.customServiceUrl(path))
    }

    suspend fun customServiceArrayGet(path: String): ApiResult<JSONArray> = withContext(Dispatchers.IO) {
        getArray(config.customServiceUrl(path))
    }

    /**
     * The body is read to its end with string(), so this returns only once the server closes the
     * stream; unlike post, the text is not parsed, and any non-2xx status becomes an Error
     * carrying that status.
     */
    suspend fun grassEvent(path: String, body: JSONObject): ApiResult<String> = withContext(Dispatchers.IO) {
        if (!GrassNetworkState.requireConnection(context)) return@withContext ApiResult.Error(-1, "当前网络异常")
        runCatching {
            val request = Request.Builder()
                .url(config.grassUrl(path))
                .header("Accept", "text/event-stream")
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) return@withContext ApiResult.Error(response.code, "HTTP ${response.code}: ${response.message}".trim())
            ApiResult.Success(text)
        }.getOrElse { error ->
            ApiResult.Error(-1, error.message ?: "网络异常")
        }
    }

    fun grassWebSocketUrl(path: String): String = config.grassWebSocketUrl(path)

    fun customServiceWebSocketUrl(path: String): String = config.customServiceWebSocketUrl(path)

    /**
     * Adds the config headers and, only when the token is non-blank, the raw token as
     * Authorization; callers open the socket themselves using webSocketClient.
     */
    fun webSocketRequest(url: String): Request {
        val builder = Request.Builder().url(url)
        config.headers.forEach { (key, value) -> builder.addHeader(key, value) }
        session.token.takeIf { it.isNotBlank() }?.let {
            builder.addHeader("Authorization", it)
        }
        return builder.build()
    }

    fun webSocketClient(): OkHttpClient = client

    fun hasSessionToken(): Boolean = session.token.isNotBlank()

    private fun post(urlText: String, body: JSONObject): ApiResult<JSONObject> {
        if (!GrassNetworkState.requireConnection(context)) return ApiResult.Error(-1, "当前网络异常")
        // Any exception thrown while building, executing or reading the call, timeouts included,
        // ends up as Error(-1) with the exception's message.
        return runCatching {
            val request = Request.Builder()
                .url(urlText)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            val response = client.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            // A blank body is parsed as "{}", so with no "code" field the HTTP status decides: an
            // empty 200 gives Success with an empty object, an empty 500 gives Error(500, "请求失败").
            // A body that is not JSON gives an Error with the HTTP status and reason.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse {
                return ApiResult.Error(response.code, "HTTP ${response.code}: ${response.message}".trim())
            }
            // The envelope's "code" outranks the HTTP status: HTTP 200 with code 500 is an Error,
            // while HTTP 500 with code 200 is a Success.
            val code = json.optInt("code", response.code)
            if (code == 401) {
                session.clear()
                return ApiResult.Error(code, "登录已过期")
            }
            if (code != 200) {
                // The message falls back from "msg" to "message" to a fixed default.
                return ApiResult.Error(code, json.optString("msg", json.optString("message", "请求失败")))
            }
            // A missing or non-object "data" yields an empty object rather than null.
            ApiResult.Success(json.optJSONObject("data") ?: JSONObject())
        }.getOrElse { error ->
            ApiResult.Error(-1, error.message ?: "网络异常")
        }
    }

    private fun getObject(urlText: String): ApiResult<JSONObject> {
        // A "data" of the wrong shape gives an empty object here, or an empty array in getArray,
        // rather than an Error.
        return when (val result = getEnvelope(urlText)) {
            is ApiResult.Success -> ApiResult.Success(result.data.optJSONObject("data") ?: JSONObject())
            is ApiResult.Error -> result
        }
    }

    private fun getArray(urlText: String): ApiResult<JSONArray> {
        return when (val result = getEnvelope(urlText)) {
            is ApiResult.Success -> ApiResult.Success(result.data.optJSONArray("data") ?: JSONArray())
            is ApiResult.Error -> result
        }
    }

    // Returns the whole response envelope; callers pick out "data" themselves.
    private fun getEnvelope(urlText: String): ApiResult<JSONObject> {
        // Applies the same connectivity, 401 and code rules as post but returns the full envelope.
        if (!GrassNetworkState.requireConnection(context)) return ApiResult.Error(-1, "当前网络异常")
        return runCatching {
            val response = client.newCall(Request.Builder().url(urlText).get().build()).execute()
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse {
                return ApiResult.Error(response.code, "HTTP ${response.code}: ${response.message}".trim())
            }
            val code = json.optInt("code", response.code)
            if (code == 401) {
                session.clear()
                return ApiResult.Error(code, "登录已过期")
            }
            if (code != 200) {
                return ApiResult.Error(code, json.optString("msg", json.optString("message", "请求失败")))
            }
            ApiResult.Success(json)
        }.getOrElse { error ->
            ApiResult.Error(-1, error.message ?: "网络异常")
        }
    }
}
