/*
 * Starts a WeChat login through the SDK's SendAuth request and publishes login outcomes on a
 * shared flow that collectors subscribe to via results. start first checks that WeChat is
 * installed, emitting an Error result and returning false if not; otherwise it returns whether
 * sendReq accepted the request. Later outcomes are pushed in through emit.
 */
package com.renrira.grass.core.auth

import android.content.Context
import com.renrira.grass.core.wechat.WechatSdk
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WechatAuthManager {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * The single extra buffer slot lets tryEmit succeed without suspending; with no active
     * collector and no replay, an emitted result is simply lost.
     */
    private val mutableResults = MutableSharedFlow<WechatAuthResult>(extraBufferCapacity = 1)
    val results = mutableResults.asSharedFlow()

    fun isInstalled(context: Context): Boolean {
        return WechatSdk.api(context).isWXAppInstalled
    }

    fun start(context: Context): Boolean {
        val api = WechatSdk.api(context)
        if (!api.isWXAppInstalled) {
            emit(WechatAuthResult.Error("请先安装微信"))
            return false
        }
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "grass_android_login"
        }
        return api.sendReq(request)
    }

    fun emit(result: WechatAuthResult) {
        // tryEmit never suspends; if a slow collector leaves the buffer full, the result is
        // dropped.
        mutableResults.tryEmit(result)
    }
}
