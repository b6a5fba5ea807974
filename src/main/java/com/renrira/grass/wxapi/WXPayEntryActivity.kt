/*
 * Handles the WeChat SDK's payment callback. handleIntent passes the response to onResp. For
 * payment responses, onResp maps the error code to a PayResult and completes WechatPayResultBus.
 * The activity finishes after every response, and it also finishes when an intent cannot be
 * handled on creation or on reuse.
 */
package com.renrira.grass.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrira.grass.core.payment.PayResult
import com.renrira.grass.core.payment.WechatPayResultBus
import com.renrira.grass.core.wechat.WechatSdk
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调 Activity。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val api by lazy { WechatSdk.api(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    /**
     * Requests started from WeChat are ignored.
     */
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Null responses and responses of other types close the activity without completing the
        // bus.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any error other than cancel falls back to a default message when errStr is null or
            // blank; for example, an errStr of " " yields "微信支付失败".
            val result = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> PayResult.Success
                BaseResp.ErrCode.ERR_USER_CANCEL -> PayResult.Failure("已取消支付")
                else -> PayResult.Failure(resp.errStr?.takeIf { it.isNotBlank() } ?: "微信支付失败")
            }
            WechatPayResultBus.complete(result)
        }
        finish()
    }
}
