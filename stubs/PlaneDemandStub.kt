// Stands in for the grass host's plane-demand service: demands and merchants' quotes, orders (with
// their passengers, cancel applications, receipt records and timeline messages), refunds, rebooks
// with their plans, the two payment-result event streams, and the merchant chat ("help") with its
// WebSocket /v1/plane_demand/help/list/ws. Operator calls: quote, ticketOrder, decideCancel,
// setRefundAmount, rejectRefund, advanceRefund, offerRebookPlans, ticketRebook, merchantReply.
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal class Demand(val j: JSONObject, val userId: Long) {
    val quotes = mutableListOf<Quote>()
    val no: String get() = j.optString("demand_no")
    var status: Int
        get() = j.optInt("status")
        set(value) { j.put("status", value).put("updated_at", StubBackend.time()) }
}

internal class Quote(val j: JSONObject, val demand: Demand) {
    val no: String get() = j.optString("quote_no")
    val merchantId: Long get() = j.optLong("merchant_id")
    val expired: Boolean get() = StubBackend.millis(j.optString("valid_until")) <= StubBackend.now()
    var status: Int
        get() = j.optInt("status")
        set(value) { j.put("status", value) }

    /** Fare, tax and airport fee for a passenger type (ADULT, CHILD or CHILDREN, INFANT). */
    fun fare(type: String): Triple<Double, Double, Double> {
        val p = when (type) { "CHILD", "CHILDREN" -> "child"; "INFANT" -> "infant"; else -> "adult" }
        return Triple(j.optDouble("${p}_price"), j.optDouble("${p}_tax", 0.0), j.optDouble("${p}_airport_fee", 0.0))
    }
}

internal class Order(val j: JSONObject, val user: StubUser, val demand: Demand, val quote: Quote) {
    val passengers = mutableListOf<JSONObject>()
    var segments = JSONArray()
    val cancelApplies = mutableListOf<JSONObject>()
    val receiptRecords = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val no: String get() = j.optString("order_no")
    var status: Int
        get() = j.optInt("status")
        set(value) { j.put("status", value) }
}

/** passenger_list and remark_records are kept as arrays and sent as JSON text, as the app reads them. */
internal class Refund(val j: JSONObject, val order: Order) {
    val passengers = JSONArray()
    val remarks = JSONArray()
    val no: String get() = j.optString("refund_no")
    var status: Int
        get() = j.optInt("refund_status")
        set(value) { j.put("refund_status", value) }
    fun json(): JSONObject = JSONObject(j.toString()).put("passenger_list", passengers.toString()).put("remark_records", remarks.toString())
}

internal class Rebook(val j: JSONObject, val order: Order) {
    val passengers = JSONArray()
    val plans = mutableListOf<JSONObject>()
    val no: String get() = j.optString("rebook_no")
    var status: Int
        get() = j.optInt("rebook_status")
        set(value) { j.put("rebook_status", value) }
    fun json(): JSONObject = JSONObject(j.toString()).put("passenger_list", passengers.toString())
}

internal class Help(val j: JSONObject) {
    val records = mutableListOf<JSONObject>()
    val id: Long get() = j.optLong("id")
}

internal class PlaneDemandState {
    val demands = LinkedHashMap<String, Demand>()
    val orders = LinkedHashMap<String, Order>()
    val refunds = LinkedHashMap<String, Refund>()
    val rebooks = LinkedHashMap<String, Rebook>()
    val helps = mutableListOf<Help>()
    val merchants = LinkedHashMap<String, Long>()
}

/** A rebook plan a merchant offers: new flight times "yyyy-MM-dd HH:mm" and what it costs per passenger. */
data class RebookPlanOffer(
    val depTime: String,
    val arrTime: String,
    val flightNo: String = "MU5105",
    val priceDiff: Double = 0.0,
    val rebookFee: Double = 0.0,
    val airline: String = "中国东方航空",
    val remark: String = "",
)

/** Help records: source 1 = merchant, 2 = user (the app's own fallback record marks the user's message 2). */
private const val MERCHANT = 1
private const val USER = 2
/** Refund remarks: source 1 = user, 2 = merchant (RefundDetailRules.kt). */
private const val REMARK_USER = 1
private const val REMARK_MERCHANT = 2
private val DEMAND_STATUS = mapOf(10 to "待报价", 20 to "报价中", 30 to "待支付", 40 to "已支付", 50 to "已撤销", 60 to "已过期", 70 to "已关闭", 100 to "已支付")
private val PUBLISH_KEYS = listOf(
    "dep_city_code", "dep_city_name", "dep_airport_code", "dep_airport_name", "arr_city_code", "arr_city_name", "arr_airport_code",
    "arr_airport_name", "depart_date", "adult_count", "child_count", "infant_count", "cabin_type", "passenger_cert_type", "is_international",
    "max_transfer_count", "max_stop_count", "specified_flight", "need_invoice", "need_itinerary", "time_start", "time_end",
    "specified_dep_time", "specified_arr_time", "specified_flight_no", "specified_airline",
)

internal fun StubBackend.registerPlaneDemand() {
    val s = demandState

    // ---- demands
    post("grass", "/v1/plane_demand/publish") {
        val me = user
        val fields = JSONObject()
        PUBLISH_KEYS.filter { body.has(it) && !body.isNull(it) }.forEach { fields.put(it, body.get(it)) }
        val adults = fields.optInt("adult_count")
        val infants = fields.optInt("infant_count")
        when {
            str("dep_city_code").isBlank() || str("arr_city_code").isBlank() -> refuse("请选择出发地和目的地")
            str("dep_city_code") == str("arr_city_code") -> refuse("出发地和目的地不能相同")
            str("depart_date").isBlank() -> refuse("请选择出发日期")
            adults < 1 -> refuse("至少需要一名成人")
            infants > adults -> refuse("婴儿人数不能超过成人人数")
            adults + fields.optInt("child_count") + infants > 9 -> refuse("乘客总数不能超过9人")
        }
        JSONObject().put("demand_no", newDemand(me, fields, 0).no)
    }
    post("grass", "/v1/plane_demand/list") {
        val me = user
        StubBackend.paged(s.demands.values.filter { it.userId == me.id }.reversed().map(::demandJson), body)
    }
    post("grass", "/v1/plane_demand/detail") {
        val d = userDemand(user, str("demand_no"))
        JSONObject().put("demand", demandJson(d)).put("quotes", JSONArray(d.quotes.map { JSONObject(it.j.toString()) }))
    }
    post("grass", "/v1/plane_demand/status") {
        val d = userDemand(user, str("demand_no"))
        when (str("action")) {
            "cancel" -> {
                if (d.status !in listOf(10, 20, 30)) refuse("需求${DEMAND_STATUS[d.status]}，无法撤销", 409)
                s.orders[d.j.optString("order_no")]?.takeIf { it.status == 10 || it.status == 20 }?.let { closeOrder(it, 40, "需求已撤销，订单已取消") }
                d.status = 50
                d.j.put("canceled_at", StubBackend.time()).put("cancel_reason", "用户撤销")
                JSONObject().put("status", d.status)
            }
            // Reopening copies a cancelled demand that never had a paid order into a new one.
            "reopen" -> {
                if (d.status != 50 || s.orders.values.any { it.demand === d && it.j.optString("pay_at").isNotBlank() }) refuse("该需求不能重开", 409)
                val copy = JSONObject()
                PUBLISH_KEYS.filter { d.j.has(it) }.forEach { copy.put(it, d.j.get(it)) }
                val reopened = newDemand(d.userId.let { id -> users.first { it.id == id } }, copy, d.j.optLong("id"))
                JSONObject().put("status", reopened.status).put("demand_no", reopened.no)
            }
            else -> refuse("不支持的操作")
        }
    }

    // ---- orders
    post("grass", "/v1/plane_demand/buy") {
        val me = user
        val d = userDemand(me, str("demand_no"))
        s.orders.values.lastOrNull { it.demand === d && it.j.optInt("order_type") != 2 && it.status in listOf(10, 20, 30, 35, 100) }?.let {
            return@post buyJson(it, if (it.status == 10 || it.status == 20) "EXISTING_UNPAID" else "PAID")
        }
        val q = d.quotes.firstOrNull { it.no == str("quote_no") } ?: refuse("报价不存在", 404)
        if (d.status != 10 && d.status != 20) refuse("需求${DEMAND_STATUS[d.status]}", 409)
        if (q.status != 10) refuse("报价已失效", 409)
        if (q.expired) refuse("价格已过期", 409)
        val list = body.optJSONArray("passenger_list") ?: JSONArray()
        if (list.length() == 0) refuse("请选择乘机人")
        if (str("contact_name").isBlank() || str("contact_phone").isBlank()) refuse("请填写联系人")
        val at = StubBackend.now()
        val o = Order(JSONObject().put("id", nextId()).put("order_no", "PO${nextId()}").put("demand_no", d.no).put("quote_no", q.no)
            .put("user_id", me.id).put("is_international", d.j.optInt("is_international")).put("order_type", 1)
            .put("original_order_no", "").put("rebook_no", "").put("currency", "CNY").put("status", 10)
            .put("is_receipt_confirmed", 0).put("auto_confirm_receipt_at", "")
            .put("contact_name", str("contact_name")).put("contact_phone", str("contact_phone")).put("contact_email", str("contact_email"))
            .put("pay_at", "").put("created_at", StubBackend.time(at)), me, d, q)
        for (i in 0 until list.length()) {
            val p = list.getJSONObject(i)
            val type = p.optString("passenger_type").uppercase().ifBlank { "ADULT" }
            val (price, tax, airportFee) = q.fare(type)
            o.passengers += JSONObject().put("id", nextId()).put("passenger_type", type)
                .put("ticket_price", price).put("tax", tax).put("airport_tax", airportFee).put("fuel_tax", 0.0).put("total_price", price + tax + airportFee)
                .put("ticket_no", "").put("ticket_status", 0).put("change_status", 0).put("refund_status", 0).put("rebook_order_no", "")
                .put("rebook_ticket_refunded", false).put("refund_no", "")
                .also { for (key in listOf("cert_type", "cert_no", "cert_expire_date", "birthday", "gender", "chinese_name", "first_name", "last_name", "phone", "email")) it.put(key, p.opt(key) ?: "") }
        }
        val total = o.passengers.sumOf { it.optDouble("total_price") }
        o.j.put("total_amount", total)
        o.segments = JSONArray(q.j.optJSONArray("segments").toString())
        s.orders[o.no] = o
        newPayOrder(o.no, me, total, "demand", at + 30 * 60_000)
        d.quotes.filter { it.status == 10 }.forEach { it.status = if (it === q) 30 else 101 }
        q.status = 30
        d.status = 30
        d.j.put("order_no", o.no).put("order_amount", total).put("accepted_quote_id", q.j.optLong("id"))
        orderMessage(o, "order_created", "订单已提交", "请在30分钟内完成支付")
        buyJson(o, "CREATED")
    }
    post("grass", "/v1/plane_demand/order_detail") { orderDetailJson(userOrder(user, str("order_no"))) }
    post("grass", "/v1/plane_demand/order_cancel") {
        val o = userOrder(user, str("order_no"))
        if (o.status != 10 && o.status != 20) refuse("订单${orderStatusText(o)}，无法取消", 409)
        closeOrder(o, 40, "订单已取消")
    }
    post("grass", "/v1/plane_demand/order_cancel_apply") {
        val o = userOrder(user, str("order_no"))
        if (o.status != 30 || o.passengers.any { it.optInt("ticket_status") == 10 }) refuse("订单${orderStatusText(o)}，不能申请取消", 409)
        if (o.cancelApplies.any { it.optInt("apply_status") == 10 }) refuse("取消申请处理中", 409)
        o.cancelApplies += JSONObject().put("id", nextId()).put("cancel_no", "CA${nextId()}").put("order_no", o.no).put("demand_no", o.demand.no)
            .put("quote_no", o.quote.no).put("apply_status", 10).put("refund_status", 0).put("refund_amount", 0.0).put("pay_refund_no", "")
            .put("reject_reason", "").put("handled_at", "").put("created_at", StubBackend.time())
        orderMessage(o, "cancel_apply", "已申请取消订单", "等待商家处理")
    }
    post("grass", "/v1/plane_demand/receipt_confirm") {
        val o = userOrder(user, str("order_no"))
        if (o.passengers.none { it.optInt("ticket_status") == 10 } || o.j.optInt("is_receipt_confirmed") == 1) refuse("当前订单不能确认收货", 409)
        o.j.put("is_receipt_confirmed", 1)
        o.receiptRecords += receiptRecord(1, 0, "", o.j.optString("auto_confirm_receipt_at"), "")
    }
    post("grass", "/v1/plane_demand/receipt_extend") {
        val o = userOrder(user, str("order_no"))
        if (o.passengers.none { it.optInt("ticket_status") == 10 } || o.j.optInt("is_receipt_confirmed") == 1) refuse("当前订单不能延长收货", 409)
        val before = o.j.optString("auto_confirm_receipt_at")
        val after = StubBackend.time(StubBackend.millis(before) + 3 * DAY)
        o.j.put("auto_confirm_receipt_at", after)
        o.receiptRecords += receiptRecord(2, body.optInt("reason_type"), str("reason_text"), before, after)
    }
    post("grass", "/v1/plane_demand/pay_result_sse") {
        val o = userOrder(user, str("order_no"))
        awaitChange { o.status != 10 && o.status != 20 }
        eventStream(o.status)
    }

    // ---- refunds
    post("grass", "/v1/plane_demand/refund_apply") {
        val o = userOrder(user, str("order_no"))
        val reason = body.optInt("refund_reason")
        if (reason !in 1..4) refuse("请选择退票原因")
        val list = body.optJSONArray("passenger_list") ?: JSONArray()
        if (list.length() == 0) refuse("请选择退票乘机人")
        val chosen = List(list.length()) { i ->
            val p = list.getJSONObject(i)
            val id = p.optLong("passenger_id")
            o.passengers.firstOrNull { if (id > 0) it.optLong("id") == id else it.optString("cert_no") == p.optString("cert_no") && p.optString("cert_no").isNotBlank() }
                ?: refuse("乘机人不存在", 404)
        }
        chosen.forEach {
            if (it.optInt("ticket_status") != 10) refuse("${passengerName(it)}尚未出票", 409)
            if (it.optInt("refund_status") != 0 || it.optInt("change_status") == 10) refuse("${passengerName(it)}正在退改中", 409)
        }
        val r = Refund(JSONObject().put("id", nextId()).put("refund_no", "RF${nextId()}").put("is_international", o.j.optInt("is_international"))
            .put("order_no", o.no).put("demand_no", o.demand.no).put("quote_no", o.quote.no).put("refund_reason", reason).put("initiator_type", 1)
            .put("merchant_status", 0).put("refund_amount", 0.0).put("handling_fee", 0.0).put("user_status", 0).put("refund_status", 0)
            .put("created_at", StubBackend.time()), o)
        chosen.forEach { p ->
            r.passengers.put(JSONObject().put("passenger_id", p.optLong("id")).put("refund_fee", 0.0).put("refundable_amount", p.optDouble("total_price")).also { snap ->
                for (key in listOf("passenger_type", "chinese_name", "first_name", "last_name", "cert_type", "cert_no", "ticket_no", "ticket_price", "airport_tax", "fuel_tax", "tax")) snap.put(key, p.opt(key))
            })
            p.put("refund_status", 10).put("refund_no", r.no)
        }
        if (str("content").isNotBlank()) remark(r, REMARK_USER, str("content"))
        s.refunds[r.no] = r
        orderMessage(o, "refund_apply", "已提交退票申请", "退票单 ${r.no}，等待商家审核")
        JSONObject().put("refund_no", r.no)
    }
    post("grass", "/v1/plane_demand/refund_detail") { JSONObject().put("refund", userRefund(user, str("refund_no")).json()) }
    post("grass", "/v1/plane_demand/refund_confirm_amount") {
        val r = userRefund(user, str("refund_no"))
        if (r.status != 0 || r.j.optInt("merchant_status") != 1 || r.j.optInt("user_status") != 0) refuse("当前状态不能确认金额", 409)
        r.j.put("user_status", when (str("action")) { "agree" -> 1; "reject" -> 2; else -> refuse("不支持的操作") })
        JSONObject().put("user_status", r.j.optInt("user_status"))
    }
    post("grass", "/v1/plane_demand/refund_reapply") {
        val r = userRefund(user, str("refund_no"))
        if (r.status != 101 || r.j.optInt("merchant_status") != 2) refuse("当前状态不能重新申请", 409)
        r.status = 0
        r.j.put("merchant_status", 0).put("user_status", 0)
        if (str("content").isNotBlank()) remark(r, REMARK_USER, str("content"))
        setRefundPassengers(r, 10)
        JSONObject().put("refund_status", r.status)
    }
    post("grass", "/v1/plane_demand/refund_cancel") {
        val r = userRefund(user, str("refund_no"))
        val reason = when {
            r.status == 103 -> ""
            r.j.optInt("initiator_type") != 1 -> "merchant_initiated"
            r.status == 104 -> "merchant_aborted"
            r.status in listOf(1, 2, 3, 102) -> "refunded"
            r.status == 0 && r.j.optInt("merchant_status") == 1 && r.j.optInt("user_status") == 1 -> "merchant_ticketing"
            else -> ""
        }
        if (reason.isEmpty() && r.status != 103) {
            r.status = 103
            setRefundPassengers(r, 0)
            orderMessage(r.order, "refund_cancel", "退票申请已取消", "退票单 ${r.no}")
        }
        JSONObject().put("canceled", reason.isEmpty()).put("reason", reason).put("refund_status", r.status)
    }
    post("grass", "/v1/plane_demand/refund_remark") {
        val r = userRefund(user, str("refund_no"))
        remark(r, REMARK_USER, str("content").ifBlank { refuse("请输入备注") })
    }

    // ---- rebooks
    post("grass", "/v1/plane_demand/rebook_apply") {
        val o = userOrder(user, str("order_no"))
        val list = body.optJSONArray("passenger_list") ?: JSONArray()
        val ids = List(list.length()) { list.getJSONObject(it).optLong("passenger_id") }
        if (ids.isEmpty()) refuse("请选择改签乘机人")
        JSONObject().put("rebook_no", newRebook(o, ids, body.opt("target_condition")?.toString().orEmpty()).no)
    }
    post("grass", "/v1/plane_demand/rebook_detail") {
        val r = userRebook(user, str("rebook_no"))
        JSONObject().put("apply", r.json()).put("plans", JSONArray(r.plans)).put("order", r.order.j).put("demand", demandJson(r.order.demand))
            .put("quote", JSONObject(r.order.quote.j.toString())).put("segments", r.order.segments)
    }
    post("grass", "/v1/plane_demand/rebook_order_list") {
        val o = userOrder(user, str("order_no"))
        JSONObject().put("list", JSONArray(s.rebooks.values.filter { it.order === o && it.status !in listOf(6, 7) }.map {
            JSONObject().put("apply", it.json()).put("plans", JSONArray(it.plans))
        }))
    }
    post("grass", "/v1/plane_demand/rebook_confirm") {
        val r = userRebook(user, str("rebook_no"))
        if (str("action") != "agree") refuse("不支持的操作")
        if (r.status != 1) refuse("改签单${rebookStatusText(r)}", 409)
        val plan = r.plans.firstOrNull { it.optString("plan_no") == str("plan_no") } ?: refuse("改签方案不存在", 404)
        if (plan.optInt("plan_status") != 10 || StubBackend.millis(plan.optString("valid_until")) <= StubBackend.now()) refuse("改签方案已失效", 409)
        r.plans.forEach { it.put("plan_status", if (it === plan) 20 else 50) }
        r.j.put("selected_plan_no", plan.optString("plan_no")).put("user_status", 1)
        val amount = plan.optDouble("total_amount")
        if (amount > 0) {
            val payNo = "RP${nextId()}"
            newPayOrder(payNo, r.order.user, amount, "rebook:${r.no}", StubBackend.now() + 30 * 60_000)
            r.j.put("pay_order_no", payNo)
            r.status = 2
        } else {
            r.status = 3
        }
        orderMessage(r.order, "rebook_confirm", "已确认改签方案", if (amount > 0) "请支付改签费用 ¥${yuanText(amount)}" else "等待改签出票")
        JSONObject().put("pay_order_no", r.j.optString("pay_order_no")).put("pay_amount", if (amount > 0) amount else 0.0).put("status", r.status)
    }
    post("grass", "/v1/plane_demand/rebook_pay_result_sse") {
        val r = userRebook(user, str("rebook_no"))
        awaitChange { r.status != 2 }
        eventStream(r.status)
    }

    // ---- merchant chat
    post("grass", "/v1/plane_demand/help/list") {
        val me = user
        StubBackend.paged(s.helps.filter { it.j.optLong("user_id") == me.id }.sortedByDescending { it.records.lastOrNull()?.optLong("id") ?: it.id }.map { it.j }, body)
    }
    post("grass", "/v1/plane_demand/help/preview") {
        val link = helpLink(user, body)
        findHelp(link)?.j ?: JSONObject().put("id", 0).put("user_id", link.user.id).put("merchant_id", link.merchantId)
            .put("merchant_name", merchantName(link.merchantId)).put("title", routeTitle(link.demand)).put("demand_no", link.demand.no)
            .put("quote_no", link.quote?.no.orEmpty()).put("order_no", link.order?.no.orEmpty()).put("status", 1)
            .put("user_unread_count", 0).put("merchant_unread_count", 0)
    }
    post("grass", "/v1/plane_demand/help/send_first") {
        val text = str("text").ifBlank { refuse("请输入消息内容") }
        val link = helpLink(user, body)
        val help = findHelp(link) ?: newHelp(link)
        JSONObject().put("help", help.j).put("record", addHelpRecord(help, USER, text, str("client_message_id")))
    }
    post("grass", "/v1/plane_demand/help/detail") {
        val me = user
        val help = s.helps.firstOrNull { it.id == body.optLong("help_id") && it.j.optLong("user_id") == me.id } ?: refuse("会话不存在", 404)
        val limit = body.optInt("limit", 50).coerceAtLeast(1)
        val after = body.optLong("after_id")
        val before = body.optLong("before_id")
        val (records, hasMore) = if (after > 0) {
            val newer = help.records.filter { it.optLong("id") > after }
            newer.take(limit) to (newer.size > limit)
        } else {
            val older = help.records.filter { before <= 0 || it.optLong("id") < before }
            older.takeLast(limit) to (older.size > limit)
        }
        JSONObject().put("help", help.j).put("records", JSONArray(records)).put("has_more", hasMore)
    }
    post("grass", "/v1/plane_demand/help/read") {
        val me = user
        val help = s.helps.firstOrNull { it.id == body.optLong("help_id") && it.j.optLong("user_id") == me.id } ?: refuse("会话不存在", 404)
        val unread = help.records.count { it.optInt("source") == MERCHANT && it.optLong("id") > body.optLong("last_read_record_id") }
        help.j.put("user_unread_count", unread)
        JSONObject().put("unread_count", unread)
    }
    get("grass", "/v1/plane_demand/help/list/ws") { socket("help:${user.id}") }

    // ---- operator paths
    operator("quote") {
        quote(str("demand_no"), body.optDouble("adult_price", 1200.0), body.optDouble("adult_tax", 50.0), str("merchant_name").ifBlank { "云端商旅" },
            str("flight_no").ifBlank { "MU5101" }, str("airline").ifBlank { "中国东方航空" }, str("dep_time").ifBlank { "08:00" }, str("arr_time").ifBlank { "10:15" })
            .let { JSONObject().put("quote_no", it) }
    }
    operator("ticketOrder") { ticketOrder(str("order_no")) }
    operator("decideCancel") { decideCancel(str("order_no"), body.optBoolean("agree"), str("reason")) }
    operator("setRefundAmount") { setRefundAmount(str("refund_no"), body.optDouble("amount"), body.optDouble("handling_fee", 0.0), str("remark").ifBlank { null }) }
    operator("rejectRefund") { rejectRefund(str("refund_no"), str("reason")) }
    operator("advanceRefund") { JSONObject().put("refund_status", advanceRefund(str("refund_no"))) }
    operator("offerRebookPlans") {
        val plans = body.optJSONArray("plans") ?: JSONArray()
        val offers = List(plans.length()) { i ->
            val p = plans.getJSONObject(i)
            RebookPlanOffer(p.optString("dep_time"), p.optString("arr_time"), p.optString("flight_no", "MU5105"), p.optDouble("price_diff", 0.0),
                p.optDouble("rebook_fee", 0.0), p.optString("airline", "中国东方航空"), p.optString("remark"))
        }
        JSONObject().put("rebook_no", offerRebookPlans(str("order_no"), offers, str("rebook_no").ifBlank { null }))
    }
    operator("ticketRebook") { JSONObject().put("new_order_no", ticketRebook(str("rebook_no"))) }
    operator("merchantReply") { JSONObject().put("record_id", merchantReply(str("demand_no"), str("text"), str("merchant_name").ifBlank { null })) }
}

// ---- operator calls (merchant and ticketing office)

/**
 * A merchant quotes [demandNo]: fares per passenger type, one flight on the demand's date with
 * local times "HH:mm" (an earlier arrival is the next day). Returns the quote_no.
 */
fun StubBackend.quote(
    demandNo: String,
    adultPrice: Double = 1200.0,
    adultTax: Double = 50.0,
    merchantName: String = "云端商旅",
    flightNo: String = "MU5101",
    airline: String = "中国东方航空",
    depTime: String = "08:00",
    arrTime: String = "10:15",
    childPrice: Double = adultPrice / 2,
    childTax: Double = 0.0,
    infantPrice: Double = adultPrice / 10,
    infantTax: Double = 0.0,
    validHours: Int = 24,
): String = locked {
    val d = demandState.demands[demandNo] ?: refuse("需求不存在", 404)
    if (d.status != 10 && d.status != 20) refuse("需求${DEMAND_STATUS[d.status]}，不能报价", 409)
    val date = d.j.optString("depart_date").take(10)
    val dep = "$date $depTime:00"
    var arr = "$date $arrTime:00"
    if (arrTime < depTime) arr = StubBackend.time(StubBackend.millis(arr) + DAY)
    // The app shows a domestic fare's tax as its airport fee (机建).
    val taxKey = if (d.j.optInt("is_international") == 1) "tax" else "airport_fee"
    val id = nextId()
    val segment = segmentJson(d, flightNo, airline, dep, arr).put("quote_id", id)
    val total = d.j.optInt("adult_count") * (adultPrice + adultTax) + d.j.optInt("child_count") * (childPrice + childTax) +
        d.j.optInt("infant_count") * (infantPrice + infantTax)
    val j = JSONObject().put("id", id).put("quote_no", "QT$id").put("demand_id", d.j.optLong("id")).put("demand_no", d.no).put("quote_type", 1)
        .put("merchant_id", merchantId(merchantName)).put("merchant_name", merchantName).put("amount", total).put("total_amount", total)
        .put("adult_price", adultPrice).put("adult_$taxKey", adultTax).put("child_price", childPrice).put("child_$taxKey", childTax)
        .put("infant_price", infantPrice).put("infant_$taxKey", infantTax).put("currency", "CNY").put("transfer_count", 0).put("has_stop", 0)
        .put("depart_time", dep).put("arrive_time", arr).put("duration_minutes", segment.optInt("duration_minutes"))
        .put("valid_until", StubBackend.time(StubBackend.now() + validHours * 3600_000L)).put("status", 10)
        .put("airline_name", airline).put("flight_no", flightNo)
        .put("dep_airport", segment.optString("dep_airport_name")).put("arr_airport", segment.optString("arr_airport_name"))
        .put("free_baggage", "托运行李20KG").put("hand_baggage", "手提行李5KG")
        .put("refund_rule", "起飞前24小时以上退票收取票面价10%手续费；起飞前24小时内退票收取票面价30%手续费")
        .put("change_rule", "起飞前可免费改期一次，差价另补").put("remark", "").put("segments", JSONArray().put(segment))
    d.quotes += Quote(j, d)
    d.status = 20
    "QT$id"
}

/** The ticketing office issues tickets for a paid order: all passengers, or only [passengerIds] (then 35 until all are issued). */
fun StubBackend.ticketOrder(orderNo: String, passengerIds: List<Long>? = null) = locked {
    val o = demandState.orders[orderNo] ?: refuse("订单不存在", 404)
    if (o.status != 30 && o.status != 35) refuse("订单${orderStatusText(o)}，不能出票", 409)
    o.passengers.filter { it.optInt("ticket_status") != 10 && (passengerIds == null || it.optLong("id") in passengerIds) }
        .forEach { it.put("ticket_status", 10).put("ticket_no", ticketNo()) }
    o.status = if (o.passengers.all { it.optInt("ticket_status") == 10 }) 100 else 35
    if (o.j.optString("auto_confirm_receipt_at").isBlank()) o.j.put("auto_confirm_receipt_at", StubBackend.time(StubBackend.now() + 7 * DAY))
    o.demand.status = 100
    orderMessage(o, "ticketed", if (o.status == 100) "已出票" else "部分出票", o.passengers.filter { it.optInt("ticket_status") == 10 }.joinToString("，") { "${passengerName(it)} ${it.optString("ticket_no")}" })
}

/** The merchant decides the pending cancel application of a paid order; agreeing cancels and refunds it in full. */
fun StubBackend.decideCancel(orderNo: String, agree: Boolean, reason: String = "") = locked {
    val o = demandState.orders[orderNo] ?: refuse("订单不存在", 404)
    val apply = o.cancelApplies.lastOrNull { it.optInt("apply_status") == 10 } ?: refuse("没有待处理的取消申请", 409)
    apply.put("handled_at", StubBackend.time())
    if (agree) {
        apply.put("apply_status", 20).put("refund_status", 3).put("refund_amount", o.j.optDouble("total_amount")).put("pay_refund_no", "PR${nextId()}")
        o.status = 40
        o.demand.status = 70
        orderMessage(o, "cancel_agreed", "商家已同意取消", "退款 ¥${yuanText(o.j.optDouble("total_amount"))} 将原路退回")
    } else {
        apply.put("apply_status", 30).put("reject_reason", reason)
        orderMessage(o, "cancel_rejected", "商家拒绝取消", reason)
    }
}

/** The merchant agrees to a refund and fills in the amount (again after the user rejected one). */
fun StubBackend.setRefundAmount(refundNo: String, amount: Double, handlingFee: Double = 0.0, remark: String? = null) = locked {
    val r = demandState.refunds[refundNo] ?: refuse("退票单不存在", 404)
    if (r.status != 0 || r.j.optInt("merchant_status") == 2 || r.j.optInt("user_status") == 1) refuse("当前状态不能填写金额", 409)
    r.j.put("merchant_status", 1).put("refund_amount", amount).put("handling_fee", handlingFee).put("user_status", 0)
    val n = r.passengers.length()
    for (i in 0 until n) r.passengers.getJSONObject(i).put("refund_fee", handlingFee / n).put("refundable_amount", amount / n)
    remark?.let { remark(r, REMARK_MERCHANT, it) }
    orderMessage(r.order, "refund_amount", "商家已填写退款金额", "退款 ¥${yuanText(amount)}，请确认")
}

/** The merchant rejects a refund (refund 101, merchant 2); the user may reapply. */
fun StubBackend.rejectRefund(refundNo: String, reason: String) = locked {
    val r = demandState.refunds[refundNo] ?: refuse("退票单不存在", 404)
    if (r.status != 0) refuse("当前状态不能拒绝", 409)
    r.j.put("merchant_status", 2)
    r.status = 101
    remark(r, REMARK_MERCHANT, reason)
    setRefundPassengers(r, 0)
    orderMessage(r.order, "refund_rejected", "商家拒绝退票", reason)
}

/** After the user agreed to the amount, moves the refund one step: 0 → 1 (tickets refunded) → 2 → 3 (money back). Returns the new status. */
fun StubBackend.advanceRefund(refundNo: String): Int = locked {
    val r = demandState.refunds[refundNo] ?: refuse("退票单不存在", 404)
    if (r.status !in 0..2 || r.j.optInt("merchant_status") != 1 || r.j.optInt("user_status") != 1) refuse("当前状态不能推进", 409)
    r.status += 1
    if (r.status == 1) setRefundPassengers(r, 20)
    orderMessage(r.order, "refund_progress", listOf("", "退票成功待退款", "退款发起", "退款成功")[r.status], "退票单 ${r.no}")
    r.status
}

/**
 * The merchant offers rebook plans for a ticketed order: on the user's rebook application
 * [rebookNo], or on a new one for [passengerIds] (default: every ticketed passenger not in a
 * refund or rebook). Returns the rebook_no.
 */
fun StubBackend.offerRebookPlans(orderNo: String, plans: List<RebookPlanOffer>, rebookNo: String? = null, passengerIds: List<Long>? = null): String = locked {
    val o = demandState.orders[orderNo] ?: refuse("订单不存在", 404)
    if (plans.isEmpty()) refuse("至少需要一个方案")
    val r = if (rebookNo != null) {
        demandState.rebooks[rebookNo]?.takeIf { it.order === o && it.status == 1 } ?: refuse("改签单不可添加方案", 409)
    } else {
        newRebook(o, passengerIds ?: o.passengers.filter { it.optInt("ticket_status") == 10 && it.optInt("refund_status") == 0 && it.optInt("change_status") == 0 }.map { it.optLong("id") }, "")
    }
    val count = r.passengers.length()
    plans.forEach { p ->
        val id = nextId()
        val segment = segmentJson(o.demand, p.flightNo, p.airline, "${p.depTime.take(16)}:00", "${p.arrTime.take(16)}:00")
        r.plans += JSONObject().put("id", id).put("plan_no", "PL$id").put("rebook_no", r.no).put("plan_status", 10)
            .put("total_amount", (p.priceDiff + p.rebookFee) * count).put("rebook_fee", p.rebookFee * count).put("price_diff", p.priceDiff * count)
            .put("currency", "CNY").put("valid_until", StubBackend.time(StubBackend.now() + DAY)).put("remark", p.remark)
            .put("change_rule", "改签后不可再次改签").put("segment_list", JSONArray().put(segment).toString())
    }
    r.j.put("merchant_status", 1)
    orderMessage(o, "rebook_plans", "商家已提供改签方案", "改签单 ${r.no}，请选择方案")
    r.no
}

/** The ticketing office issues the new tickets of a paid (or free) rebook: rebook 4, a new order of type 2. Returns its order_no. */
fun StubBackend.ticketRebook(rebookNo: String): String = locked {
    val r = demandState.rebooks[rebookNo] ?: refuse("改签单不存在", 404)
    if (r.status != 3) refuse("改签单${rebookStatusText(r)}，不能出票", 409)
    val plan = r.plans.first { it.optString("plan_no") == r.j.optString("selected_plan_no") }.put("plan_status", 40)
    val original = r.order
    val now = StubBackend.time()
    val o = Order(JSONObject(original.j.toString()).put("id", nextId()).put("order_no", "PO${nextId()}").put("order_type", 2)
        .put("original_order_no", original.no).put("rebook_no", r.no).put("total_amount", plan.optDouble("total_amount")).put("status", 100)
        .put("is_receipt_confirmed", 0).put("auto_confirm_receipt_at", StubBackend.time(StubBackend.now() + 7 * DAY)).put("pay_at", now).put("created_at", now),
        original.user, original.demand, original.quote)
    o.segments = JSONArray(plan.optString("segment_list"))
    for (i in 0 until r.passengers.length()) {
        val old = original.passengers.byId(r.passengers.getJSONObject(i).optLong("passenger_id")) ?: continue
        old.put("change_status", 20).put("rebook_order_no", o.no)
        o.passengers += JSONObject(old.toString()).put("id", nextId()).put("ticket_no", ticketNo()).put("change_status", 0).put("rebook_order_no", "")
    }
    demandState.orders[o.no] = o
    r.status = 4
    r.j.put("new_order_no", o.no)
    orderMessage(original, "rebooked", "改签成功", "新订单 ${o.no}")
    o.no
}

/**
 * The merchant writes in the chat about [demandNo] (the one with [merchantName], else the merchant
 * of its order or its only quoting merchant); starts the chat if there is none. Returns the record id.
 */
fun StubBackend.merchantReply(demandNo: String, text: String, merchantName: String? = null): Long = locked {
    val d = demandState.demands[demandNo] ?: refuse("需求不存在", 404)
    val order = demandState.orders[d.j.optString("order_no")]
    val merchantId = merchantName?.let { merchantId(it) } ?: order?.quote?.merchantId
        ?: d.quotes.map { it.merchantId }.distinct().singleOrNull() ?: refuse("请指定商家")
    val link = HelpLink(users.first { it.id == d.userId }, merchantId, d, d.quotes.firstOrNull { it.merchantId == merchantId }, order)
    addHelpRecord(findHelp(link) ?: newHelp(link), MERCHANT, text.ifBlank { refuse("请输入消息内容") }, "").optLong("id")
}

// ---- helpers

internal fun StubBackend.userOrder(me: StubUser, no: String): Order = demandState.orders[no]?.takeIf { it.user === me } ?: refuse("订单不存在", 404)
private fun StubBackend.userDemand(me: StubUser, no: String): Demand = demandState.demands[no]?.takeIf { it.userId == me.id } ?: refuse("需求不存在", 404)
private fun StubBackend.userRefund(me: StubUser, no: String): Refund = demandState.refunds[no]?.takeIf { it.order.user === me } ?: refuse("退票单不存在", 404)
private fun StubBackend.userRebook(me: StubUser, no: String): Rebook = demandState.rebooks[no]?.takeIf { it.order.user === me } ?: refuse("改签单不存在", 404)

internal fun passengerName(p: JSONObject): String = p.optString("chinese_name").ifBlank { "${p.optString("last_name")} ${p.optString("first_name")}".trim() }

internal fun orderStatusText(o: Order) = mapOf(10 to "待支付", 20 to "支付中", 30 to "已支付", 35 to "部分出票", 40 to "已取消", 50 to "已关闭", 100 to "已出票")[o.status].orEmpty()
private fun rebookStatusText(r: Rebook) = listOf("", "待选择方案", "待支付差价", "已支付待出票", "已改签", "改签失败", "已取消", "已撤销").getOrElse(r.status) { "" }
private fun StubBackend.ticketNo() = "781-${nextId().toString().padStart(10, '0')}"
private fun routeTitle(d: Demand) = "${d.j.optString("dep_city_name")}-${d.j.optString("arr_city_name")}"

private fun StubBackend.newDemand(me: StubUser, fields: JSONObject, reopenedFrom: Long): Demand {
    val id = nextId()
    val now = StubBackend.time()
    val d = Demand(fields.put("id", id).put("demand_no", "PD$id").put("user_id", me.id).put("status", 10).put("order_no", "")
        .put("order_amount", 0.0).put("accepted_quote_id", 0).put("reopened_from_id", reopenedFrom).put("cancel_reason", "")
        .put("created_at", now).put("updated_at", now).put("canceled_at", ""), me.id)
    demandState.demands[d.no] = d
    return d
}

internal fun demandJson(d: Demand): JSONObject = JSONObject(d.j.toString())
    .put("status_text", DEMAND_STATUS[d.status].orEmpty())
    .put("lowest_quote_amount", d.quotes.filter { it.status == 10 && !it.expired }.minOfOrNull { it.j.optDouble("total_amount") } ?: 0.0)

private fun StubBackend.merchantId(name: String): Long = demandState.merchants.getOrPut(name) { nextId() }
private fun StubBackend.merchantName(id: Long): String = demandState.merchants.entries.firstOrNull { it.value == id }?.key.orEmpty()

/** One flight segment between the demand's ends; airports and time zones come from the location list. */
private fun StubBackend.segmentJson(d: Demand, flightNo: String, airline: String, dep: String, arr: String): JSONObject {
    val seg = JSONObject().put("id", nextId()).put("segment_index", 1).put("airline_code", flightNo.take(2)).put("airline_name", airline).put("flight_no", flightNo)
    var zones = 0
    for ((side, time) in listOf("dep" to dep, "arr" to arr)) {
        val city = d.j.optString("${side}_city_code")
        val airport = airports().firstOrNull { a -> d.j.optString("${side}_airport_code").let { it.isNotBlank() && it == a.optString("airport_iata_code") } }
            ?: airports().firstOrNull { it.optString("city_iata_code") == city }
        seg.put("${side}_city_code", city).put("${side}_city_name", d.j.optString("${side}_city_name"))
            .put("${side}_airport_code", airport?.optString("airport_iata_code").orEmpty()).put("${side}_airport_name", airport?.optString("name_chinese").orEmpty())
            .put("${side}_terminal", "T2").put("${side}_time", time)
        zones += (airport?.optInt("time_zone", 8) ?: 8) * if (side == "dep") 1 else -1
    }
    val minutes = (StubBackend.millis(arr) - StubBackend.millis(dep)) / 60_000 + zones * 60
    val business = d.j.optInt("cabin_type") == 2
    return seg.put("duration_minutes", minutes).put("cabin", if (business) "公务舱" else "经济舱").put("cabin_code", if (business) "C" else "Y")
        .put("aircraft_type", "A321").put("meal", "有餐食").put("baggage", "20KG").put("has_stop", 0)
}

private fun StubBackend.airports(): List<JSONObject> = locations.optJSONArray("airports")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

private fun buyJson(o: Order, scene: String): JSONObject = JSONObject().put("scene", scene).put("order_no", o.no)
    .put("order_status", o.status).put("total_amount", o.j.optDouble("total_amount")).put("currency", "CNY")

internal fun StubBackend.orderMessage(o: Order, event: String, title: String, content: String) {
    o.messages += JSONObject().put("id", nextId()).put("order_no", o.no).put("biz_type", "order").put("biz_no", o.no).put("source_id", o.j.optLong("id"))
        .put("event_type", event).put("title", title).put("content", content).put("tone", "info").put("event_at", StubBackend.time())
}

/** Ends an unpaid order ([status] 40 cancelled, 50 closed) and lets its demand take orders again. */
internal fun StubBackend.closeOrder(o: Order, status: Int, text: String) {
    o.status = status
    pay.orders[o.no]?.takeIf { it.state == 1 }?.state = 3
    val d = o.demand
    if (d.j.optString("order_no") == o.no && d.status == 30) {
        d.quotes.filter { it.status == 30 || it.status == 101 }.forEach { it.status = 10 }
        d.status = if (d.quotes.isEmpty()) 10 else 20
        d.j.put("order_no", "").put("order_amount", 0.0).put("accepted_quote_id", 0)
    }
    orderMessage(o, "order_closed", text, "")
    signal()
}

/** The payment provider confirmed the demand order [o]. */
internal fun StubBackend.demandOrderPaid(o: Order) {
    o.status = 30
    o.j.put("pay_at", StubBackend.time())
    o.quote.status = 40
    o.demand.status = 40
    orderMessage(o, "paid", "支付成功", "等待商家出票")
}

/** The payment provider confirmed the price difference of rebook [rebookNo]. */
internal fun StubBackend.rebookPaid(rebookNo: String) {
    val r = demandState.rebooks.getValue(rebookNo)
    r.status = 3
    r.plans.firstOrNull { it.optString("plan_no") == r.j.optString("selected_plan_no") }?.put("plan_status", 30)
    orderMessage(r.order, "rebook_paid", "改签费用已支付", "等待改签出票")
}

/** An unpaid rebook pay order expired: the user may choose a plan again. */
internal fun StubBackend.rebookPayExpired(rebookNo: String) {
    val r = demandState.rebooks.getValue(rebookNo)
    if (r.status != 2) return
    r.status = 1
    r.j.put("selected_plan_no", "").put("pay_order_no", "").put("user_status", 0)
    r.plans.forEach { it.put("plan_status", 10) }
}

private fun StubBackend.receiptRecord(action: Int, reasonType: Int, reasonText: String, before: String, after: String) = JSONObject()
    .put("id", nextId()).put("action_type", action).put("reason_type", reasonType).put("reason_text", reasonText)
    .put("before_auto_confirm_at", before).put("after_auto_confirm_at", after).put("created_at", StubBackend.time())

private fun remark(r: Refund, source: Int, content: String) {
    val now = StubBackend.time()
    r.remarks.put(JSONObject().put("source", source).put("time", now).put("content", content).put("created_at", now))
}

private fun setRefundPassengers(r: Refund, status: Int) {
    for (i in 0 until r.passengers.length()) {
        r.order.passengers.byId(r.passengers.getJSONObject(i).optLong("passenger_id"))
            ?.put("refund_status", status)?.put("refund_no", if (status == 0) "" else r.no)
    }
}

private fun StubBackend.newRebook(o: Order, passengerIds: List<Long>, targetCondition: String): Rebook {
    val chosen = passengerIds.map { id -> o.passengers.byId(id) ?: refuse("乘机人不存在", 404) }
    if (chosen.isEmpty()) refuse("没有可改签的乘机人", 409)
    chosen.forEach {
        if (it.optInt("ticket_status") != 10) refuse("${passengerName(it)}尚未出票", 409)
        if (it.optInt("refund_status") != 0 || it.optInt("change_status") != 0) refuse("${passengerName(it)}正在退改中", 409)
    }
    val id = nextId()
    val r = Rebook(JSONObject().put("id", id).put("rebook_no", "RB$id").put("original_order_no", o.no).put("new_order_no", "")
        .put("demand_no", o.demand.no).put("quote_no", o.quote.no).put("target_condition", targetCondition).put("selected_plan_no", "")
        .put("merchant_status", 0).put("user_status", 0).put("rebook_status", 1).put("pay_order_no", "").put("remark_records", "")
        .put("created_at", StubBackend.time()), o)
    chosen.forEach { p ->
        r.passengers.put(JSONObject().put("passenger_id", p.optLong("id")).put("chinese_name", p.optString("chinese_name"))
            .put("first_name", p.optString("first_name")).put("last_name", p.optString("last_name")).put("ticket_no", p.optString("ticket_no")))
        p.put("change_status", 10)
    }
    demandState.rebooks[r.no] = r
    return r
}

internal class HelpLink(val user: StubUser, val merchantId: Long, val demand: Demand, val quote: Quote?, val order: Order?)

/** What a chat call is about: from an order (merchant_id 0: the order's merchant), or from a demand and quote. */
private fun StubBackend.helpLink(me: StubUser, body: JSONObject): HelpLink {
    val orderNo = body.optString("order_no")
    if (orderNo.isNotBlank()) {
        val o = userOrder(me, orderNo)
        return HelpLink(me, o.quote.merchantId, o.demand, o.quote, o)
    }
    val d = userDemand(me, body.optString("demand_no"))
    val q = d.quotes.firstOrNull { it.no == body.optString("quote_no") }
        ?: d.quotes.firstOrNull { it.merchantId == body.optLong("merchant_id") } ?: refuse("报价不存在", 404)
    return HelpLink(me, q.merchantId, d, q, demandState.orders[d.j.optString("order_no")]?.takeIf { it.quote === q })
}

/** One chat per user, merchant and demand; a later link to the order is remembered on it. */
private fun StubBackend.findHelp(link: HelpLink): Help? = demandState.helps.firstOrNull {
    it.j.optLong("user_id") == link.user.id && it.j.optLong("merchant_id") == link.merchantId && it.j.optString("demand_no") == link.demand.no
}?.also { h -> link.order?.let { h.j.put("order_no", it.no).put("quote_no", it.quote.no) } }

private fun StubBackend.newHelp(link: HelpLink): Help {
    val id = nextId()
    val now = StubBackend.time()
    val h = Help(JSONObject().put("id", id).put("help_no", "HP$id").put("user_id", link.user.id).put("merchant_id", link.merchantId)
        .put("merchant_name", merchantName(link.merchantId)).put("title", routeTitle(link.demand)).put("content", "")
        .put("demand_no", link.demand.no).put("quote_no", link.quote?.no.orEmpty()).put("order_no", link.order?.no.orEmpty()).put("status", 1)
        .put("last_message", "").put("last_source", 0).put("last_message_at", "").put("user_unread_count", 0).put("merchant_unread_count", 0)
        .put("created_at", now).put("updated_at", now))
    demandState.helps += h
    return h
}

/** Appends a record (once per client_message_id), counts it unread for the other side and pushes it to the user's sockets. */
private fun StubBackend.addHelpRecord(h: Help, source: Int, text: String, clientMessageId: String): JSONObject {
    h.records.firstOrNull { clientMessageId.isNotBlank() && it.optString("client_message_id") == clientMessageId }?.let { return it }
    val now = StubBackend.time()
    val record = JSONObject().put("id", nextId()).put("client_message_id", clientMessageId).put("help_id", h.id)
        .put("user_id", h.j.optLong("user_id")).put("merchant_id", h.j.optLong("merchant_id")).put("source", source).put("content_type", 1)
        .put("text", text).put("reply_record_id", 0).put("created_at", now)
    h.records += record
    val unreadKey = if (source == MERCHANT) "user_unread_count" else "merchant_unread_count"
    h.j.put("last_message", text).put("last_source", source).put("last_message_at", now).put("updated_at", now).put(unreadKey, h.j.optInt(unreadKey) + 1)
    push("help:${h.j.optLong("user_id")}", JSONObject().put("event_type", "message").put("help_id", h.id).put("id", record.optLong("id"))
        .put("user_id", h.j.optLong("user_id")).put("merchant_id", h.j.optLong("merchant_id")).put("demand_no", h.j.optString("demand_no"))
        .put("quote_no", h.j.optString("quote_no")).put("order_no", h.j.optString("order_no")).put("text", text).put("source", source)
        .put("created_at", now).put("user_unread_count", h.j.optInt("user_unread_count")))
    return record
}

internal fun StubBackend.orderDetailJson(o: Order): JSONObject = JSONObject()
    .put("order", o.j).put("demand", demandJson(o.demand)).put("quote", JSONObject(o.quote.j.toString())).put("segments", o.segments)
    .put(if (o.j.optInt("is_international") == 1) "international_passengers" else "domestic_passengers", JSONArray(o.passengers))
    .put("refund_applies", JSONArray(demandState.refunds.values.filter { it.order === o }.reversed().map { it.json() }))
    .put("cancel_applies", JSONArray(o.cancelApplies.reversed()))
    .put("receipt_records", JSONArray(o.receiptRecords))
    .put("rebook_applies", JSONArray(demandState.rebooks.values.filter { it.order === o }.reversed().map { it.json() }))
    .put("rebook_plans", JSONArray(demandState.rebooks.values.filter { it.order === o }.flatMap { it.plans }))
    .put("messages", JSONArray(o.messages))
    .also { json -> demandState.orders[o.j.optString("original_order_no")]?.let { json.put("original_order", it.j) } }

internal fun StubBackend.planeDemandState(u: StubUser, out: JSONObject) {
    out.put("demands", JSONArray(demandState.demands.values.filter { it.userId == u.id }.map { d ->
        demandJson(d).put("quotes", JSONArray(d.quotes.map { it.j }))
    }))
    out.put("orders", JSONArray(demandState.orders.values.filter { it.user === u }.map { orderDetailJson(it) }))
    out.put("helps", JSONArray(demandState.helps.filter { it.j.optLong("user_id") == u.id }.map { JSONObject(it.j.toString()).put("records", JSONArray(it.records)) }))
}
