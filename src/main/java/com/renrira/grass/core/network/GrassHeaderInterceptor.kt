/*
 * Adds headers to each outgoing OkHttp request and passes the rebuilt request down the chain.
 * Configured headers fill in only names the request lacks. App identity headers, read from the
 * package once at construction, always overwrite. The session token becomes Authorization unless
 * the request already has one or the token is blank.
 */
package com.renrira.grass.core.network

import android.content.Context
import android.os.Build
import com.renrira.grass.core.session.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

internal class GrassHeaderInterceptor(
    context: Context,
    private val session: SessionStore,
    private val headers: Map<String, String>,
) : Interceptor {
    /**
     * Computed once when the interceptor is built, so version values reflect the package at that
     * moment.
     */
    private val appHeaders = buildAppHeaders(context)

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        headers.forEach { (key, value) ->
            if (original.header(key) == null) {
                builder.header(key, value)
            }
        }
        appHeaders.forEach { (key, value) ->
            builder.header(key, value)
        }
        if (original.header("Authorization") == null) {
            // Token is read on every request, so a changed session applies without rebuilding the
            // client.
            session.token.takeIf { it.isNotBlank() }?.let {
                builder.header("Authorization", it)
            }
        }
        return chain.proceed(builder.build())
    }

    private fun buildAppHeaders(context: Context): Map<String, String> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older devices fall back to the deprecated int
        // versionCode.
        val buildVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return mapOf(
            "X-App-Name" to "grass_android",
            "X-App-ID" to context.packageName,
            "X-App-Platform" to "android",
            "X-App-Version" to packageInfo.versionName.orEmpty(),
            "X-App-Build" to buildVersion.toString(),
            "X-App-Channel" to "official",
            "X-API-Version" to "1",
        )
    }
}
