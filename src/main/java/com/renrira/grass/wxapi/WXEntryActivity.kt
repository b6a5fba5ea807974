/*
 * Handles the WeChat SDK's login callback. The lazily created SDK api parses the launching or
 * reused intent and calls back onResp. onResp turns the SendAuth response into a WechatAuthResult,
 * hands it to WechatAuthManager, and then closes the activity. onNewIntent feeds a newly delivered
 * intent through the same path when the existing instance is reused.
 */
package com.renrira.grass.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrira.grass.core.auth.WechatAuthManager
import com.renrira.grass.core.auth.WechatAuthResult
import com.renrira.grass.core.wechat.WechatSdk
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信登录回调 Activity。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private val api by lazy { WechatSdk.api(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When handleIntent reports it could not handle the intent, the activity closes at once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // 微信主动发起的请求，暂不处理
    }

    override fun onResp(resp: BaseResp?) {
        // Any response that is not an auth response, including null, is still reported as an
        // error.
        if (resp !is SendAuth.Resp) {
            WechatAuthManager.emit(WechatAuthResult.Error("授权失败"))
            finish()
            return
        }
        when (resp.errCode) {
            // A successful response with a null code still emits Success, with an empty string as
            // the code.
            BaseResp.ErrCode.ERR_OK ->
                WechatAuthManager.emit(WechatAuthResult.Success(resp.code ?: ""))
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                WechatAuthManager.emit(WechatAuthResult.Error("已取消"))
            BaseResp.ErrCode.ERR_AUTH_DENIED ->
                WechatAuthManager.emit(WechatAuthResult.Error("已拒绝授权"))
            else ->
                WechatAuthManager.emit(
                    WechatAuthResult.Error(resp.errStr ?: "授权失败"),
                )
        }
        finish()
    }
}
