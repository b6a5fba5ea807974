// Stands in for the pay host (/grass-pay/open/user) and the payment provider behind it: the pay
// orders of plane-demand orders and rebook price differences, /order_info and /pay. /pay only hands
// out the parameters the Alipay or WeChat SDK would open; nothing is paid until the operator call
// confirmPayment says the provider confirmed it. Unpaid pay orders close at their close time.
package stubs

import org.json.JSONObject
import java.util.UUID

internal class PayOrder(val no: String, val user: StubUser, val amountFen: Long, val createdAt: Long, val closeAt: Long, val purpose: String) {
    /** 1 = unpaid, 2 = paid, 3 = closed (as /order_info's "state"). */
    var state = 1
}

internal class PayState {
    val orders = LinkedHashMap<String, PayOrder>()
}

/** [purpose] is "demand" (the pay order is the demand order itself) or "rebook:<rebook_no>". */
internal fun StubBackend.newPayOrder(no: String, user: StubUser, amount: Double, purpose: String, closeAt: Long) {
    pay.orders[no] = PayOrder(no, user, Math.round(amount * 100), StubBackend.now(), closeAt, purpose)
}

internal fun StubBackend.registerPay() {
    post("pay", "/order_info") {
        val p = userPayOrder(user, str("order_no"))
        JSONObject().put("order_no", p.no).put("state", p.state).put("amount", p.amountFen)
            .put("created_at", p.createdAt / 1000).put("close_at", p.closeAt / 1000)
    }
    post("pay", "/pay") {
        val p = userPayOrder(user, str("order_no"))
        if (p.state == 2) refuse("订单已支付", 409)
        if (p.state == 3) refuse("订单已关闭", 409)
        val yuan = yuanText(p.amountFen / 100.0)
        when (body.optInt("pay_platform")) {
            1 -> JSONObject().put("order_ali", JSONObject().put("order_str",
                "app_id=stub&method=alipay.trade.app.pay&out_trade_no=${p.no}&total_amount=$yuan&sign_type=RSA2&sign=stub"))
            2 -> JSONObject().put("order_wx", JSONObject().put("appId", body.optJSONObject("wx_pay_info")?.optString("app_id").orEmpty())
                .put("partnerId", "stub").put("prepayId", "wx${p.no}").put("package", "Sign=WXPay")
                .put("nonceStr", UUID.randomUUID().toString().replace("-", "")).put("timeStamp", (StubBackend.now() / 1000).toString()).put("sign", "stub"))
            else -> refuse("不支持的支付方式")
        }
    }
    operator("confirmPayment") { confirmPayment(str("order_no")) }
}

private fun StubBackend.userPayOrder(me: StubUser, no: String): PayOrder = pay.orders[no]?.takeIf { it.user === me } ?: refuse("支付单不存在", 404)

/**
 * The payment provider confirms pay order [orderNo] (a demand order's order_no or a rebook's
 * pay_order_no): the only way anything becomes paid. Releases the waiting event streams.
 */
fun StubBackend.confirmPayment(orderNo: String) = locked {
    val p = pay.orders[orderNo] ?: refuse("支付单不存在", 404)
    if (p.state != 1) refuse(if (p.state == 2) "订单已支付" else "订单已关闭", 409)
    p.state = 2
    if (p.purpose.startsWith("rebook:")) rebookPaid(p.purpose.removePrefix("rebook:")) else demandOrderPaid(demandState.orders.getValue(p.no))
    signal()
}

internal fun StubBackend.sweepPayOrders() {
    val now = StubBackend.now()
    pay.orders.values.filter { it.state == 1 && it.closeAt < now }.forEach { p ->
        p.state = 3
        if (p.purpose.startsWith("rebook:")) rebookPayExpired(p.purpose.removePrefix("rebook:"))
        else demandState.orders[p.no]?.let { closeOrder(it, 50, "超时未支付，订单已关闭") }
        signal()
    }
}
