/*
 * Payment channels, each with its API code, display title and pay-center visibility.
 */
package com.renrira.grass.core.payment

enum class PayPlatform(val apiValue: Int, val title: String, val visibleInPayCenter: Boolean = true) {
    AliPay(1, "支付宝"),
    WeChat(2, "微信", visibleInPayCenter = false);
}
