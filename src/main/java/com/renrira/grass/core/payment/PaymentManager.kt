/*
 * Runs in-app payment through Alipay or WeChat. pay first checks that the chosen app is installed,
 * then asks the backend /pay endpoint for order parameters for that platform. Alipay parameters go
 * to the Alipay SDK, which returns its result directly. WeChat parameters go to WeChat, whose
 * result comes back later through WechatPayResultBus and is awaited here. orderInfo fetches an
 * order's status, and all network and SDK work runs on Dispatchers.IO.
 */
package com.renrira.grass.core.payment

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.ApiResult
import com.renrira.grass.core.network.intOrNull
import com.renrira.grass.core.network.longOrNull
import com.renrira.grass.core.network.stringOrNull
import com.renrira.grass.core.wechat.WechatSdk
import com.tencent.mm.opensdk.modelpay.PayReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class PaymentManager(
    private val activity: Activity,
    private val apiClient: ApiClient,
) {
    val isWeChatInstalled: Boolean
        get() = WechatSdk.api(activity).isWXAppInstalled

    val isAlipayInstalled: Boolean
        get() = activity.packageManager.getLaunchIntentForPackage(ALIPAY_PACKAGE_NAME) != null

    /**
     * Returns a message to show the user when the platform's app is missing, or null when payment
     * can go ahead; pay treats a non-null message as an early failure.
     */
    fun paymentAppUnavailableMessage(platform: PayPlatform): String? = when (platform) {
        PayPlatform.WeChat -> if (!isWeChatInstalled) "未安装微信" else null
        PayPlatform.AliPay -> if (!isAlipayInstalled) "未安装支付宝" else null
    }

    /**
     * Every ApiResult.Error becomes null, so callers cannot tell a failed request from a missing
     * order.
     */
    suspend fun orderInfo(orderNo: String): PayOrderInfo? = withContext(Dispatchers.IO) {
        when (val result = apiClient.pay("/order_info", JSONObject().put("order_no", orderNo))) {
            is ApiResult.Success -> result.data.toPayOrderInfo(orderNo)
            is ApiResult.Error -> null
        }
    }

    suspend fun pay(request: PayRequest): PayResult = withContext(Dispatchers.IO) {
        // Fails before any server call, so no payment is created for a platform whose app is
        // absent.
        paymentAppUnavailableMessage(request.platform)?.let { message ->
            return@withContext PayResult.Failure(message)
        }
        val body = JSONObject()
            .put("order_no", request.orderNo)
            .put("pay_platform", request.platform.apiValue)
        if (request.platform == PayPlatform.WeChat) {
            body.put("wx_pay_info", JSONObject().put("app_id", "YOUR_WECHAT_APP_ID"))
        }

        // The server's data is read per platform: order_ali.order_str for Alipay, and the order_wx
        // object for WeChat.
        when (val result = apiClient.pay("/pay", body)) {
            is ApiResult.Success -> when (request.platform) {
                PayPlatform.AliPay -> payAli(result.data)
                PayPlatform.WeChat -> payWeChat(result.data)
            }
            is ApiResult.Error -> PayResult.Failure(result.message)
        }
    }

    private fun payAli(data: JSONObject): PayResult {
        val orderString = data.optJSONObject("order_ali")?.optString("order_str").orEmpty()
        if (orderString.isBlank()) return PayResult.Failure("支付宝订单参数缺失")
        // payV2 is called inside pay's IO context; only resultStatus "9000" counts as success, and
        // any other status returns memo or a default message.
        val result = PayTask(activity).payV2(orderString, true)
        return if (result["resultStatus"] == "9000") PayResult.Success
        else PayResult.Failure(result["memo"] ?: "支付未完成")
    }

    private suspend fun payWeChat(data: JSONObject): PayResult {
        // Without order_wx, WeChat is never called.
        val order = data.optJSONObject("order_wx") ?: return PayResult.Failure("微信订单参数缺失")
        val request = PayReq().apply {
            // Each field takes the first non-blank value among several key spellings; for example,
            // {"prepay_id":"x"} gives prepayId "x" because optString returns "" for the missing
            // "prepayId".
            appId = order.firstString("appId", "app_id").ifBlank { "YOUR_WECHAT_APP_ID" }
            partnerId = order.firstString("partnerId", "partner_id")
            prepayId = order.firstString("prepayId", "prepay_id")
            packageValue = order.firstString("package", "packageValue", "package_value")
            nonceStr = order.firstString("nonceStr", "nonce_str")
            timeStamp = order.firstString("timeStamp", "time_stamp", "timestamp")
            sign = order.optString("sign")
        }
        val api = WechatSdk.api(activity)
        // The deferred is registered before sendReq so a fast callback is not lost; this also
        // cancels any earlier payment still waiting.
        val deferred = WechatPayResultBus.prepare(request.appId)
        // A false return means no callback will arrive, so the pending slot is released at once.
        if (!api.sendReq(request)) {
            WechatPayResultBus.clear(deferred)
            return PayResult.Failure("无法拉起微信支付")
        }
        // Waits up to five minutes for the result delivered through WechatPayResultBus.
        val result = withTimeoutOrNull(300_000) { deferred.await() }
            ?: PayResult.Failure("微信支付结果等待超时")
        // clear runs after success, failure or timeout and only removes this deferred if no newer
        // payment has replaced it.
        WechatPayResultBus.clear(deferred)
        return result
    }

    private companion object {
        const val ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone"
    }
}

/**
 * Missing numbers default to 0; the order number prefers orderNo, then order_no, then the number
 * that was requested.
 */
private fun JSONObject.toPayOrderInfo(fallbackOrderNo: String): PayOrderInfo {
    return PayOrderInfo(
        stringOrNull("orderNo") ?: stringOrNull("order_no") ?: fallbackOrderNo,
        intOrNull("state") ?: 0,
        intOrNull("amount") ?: 0,
        longOrNull("created_at") ?: 0L,
        longOrNull("close_at") ?: 0L,
    )
}

// Returns the value of the first key that holds a non-blank string, or "" if none does.
private fun JSONObject.firstString(vararg keys: String): String =
    keys.asSequence()
        .map { optString(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
