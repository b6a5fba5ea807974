/*
 * Creates one shared WeChat API handle on first use and registers it with APP_ID; api initializes
 * it lazily, so callers need not call initialize first.
 */
package com.renrira.grass.core.wechat

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatSdk {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    @Volatile
    private var apiInstance: IWXAPI? = null

    fun initialize(context: Context) {
        // The fast path skips the lock once the handle is set; the second null check inside the
        // lock stops two threads from both creating it.
        if (apiInstance != null) return
        synchronized(this) {
            if (apiInstance == null) {
                apiInstance = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
                    .apply { registerApp(APP_ID) }
            }
        }
    }

    fun api(context: Context): IWXAPI {
        initialize(context)
        return checkNotNull(apiInstance) { "WechatSdk has not been initialized" }
    }
}
