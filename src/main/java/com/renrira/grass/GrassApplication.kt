package com.renrira.grass

import android.app.Application
import com.renrira.grass.core.privacy.PrivacyConsentStore
import com.renrira.grass.core.wechat.WechatSdk

class GrassApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // 仅当用户已同意隐私协议时才在启动时初始化微信 SDK。
        // Without prior consent, initialization waits for the onConfirmed callback of the consent
        // gate in MainActivity.
        if (PrivacyConsentStore(this).isAccepted()) {
            WechatSdk.initialize(this)
        }
    }
}
