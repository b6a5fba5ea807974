// Stands in for the grass host's common information (contacts with one default, passengers and
// their identifications, invoice headers called vouchers), invoices (what paid plane-demand orders
// can still be invoiced, applications, per-passenger splits) and trips (derived from the user's
// plane-demand orders).
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.format.DateTimeFormatter

internal class CommonState {
    /** Invoice records (InvoiceInfo JSON plus id, user_id and can_invoice_id). */
    val invoices = mutableListOf<JSONObject>()
    /** order_no -> its can-invoice id. */
    val canInvoiceIds = HashMap<String, Long>()
    var lastInvoiceMillis = 0L
}

private val MILLIS_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

internal fun StubBackend.registerCommonInfo() {
    // ---- contacts
    post("grass", "/v1/contacts/list") { JSONObject().put("list", JSONArray(user.contacts)) }
    post("grass", "/v1/contacts/get_default") { user.contacts.firstOrNull { it.optBoolean("defaultContacts") } ?: JSONObject() }
    post("grass", "/v1/contacts/save") {
        val me = user
        val name = str("name").ifBlank { refuse("请填写联系人姓名") }
        val phone = str("phone")
        if (!StubBackend.PHONE.matches(phone)) refuse("手机号格式不正确")
        val id = body.optLong("id")
        val contact = if (id == 0L) JSONObject().put("id", nextId()).also { me.contacts += it } else me.contacts.byId(id) ?: refuse("联系人不存在", 404)
        contact.put("name", name).put("phone", phone).put("email", str("email"))
        if (body.optBoolean("defaultContacts", body.optBoolean("default_contacts"))) me.contacts.forEach { it.put("defaultContacts", it === contact) }
        else contact.put("defaultContacts", false)
        keepOneDefault(me.contacts)
        contact
    }
    post("grass", "/v1/contacts/del") {
        val me = user
        me.contacts.remove(me.contacts.byId(body.optLong("id")) ?: refuse("联系人不存在", 404))
        keepOneDefault(me.contacts)
    }

    // ---- passengers (the app writes surName and givenNames in camelCase)
    post("grass", "/v1/passenger/list") { JSONObject().put("passengerListInfo", JSONArray(user.passengers)) }
    post("grass", "/v1/passenger/insert") { savePassenger(user, body, insert = true) }
    post("grass", "/v1/passenger/save") { savePassenger(user, body, insert = false) }
    post("grass", "/v1/passenger/del") {
        val me = user
        me.passengers.remove(me.passengers.byId(body.optLong("id")) ?: refuse("乘客不存在", 404))
    }

    // ---- invoice headers
    post("grass", "/v1/reimbursementVoucher/list") { JSONObject().put("list", JSONArray(user.vouchers)) }
    post("grass", "/v1/reimbursementVoucher/save") {
        val me = user
        val header = str("header").ifBlank { refuse("请填写发票抬头") }
        val category = body.optInt("category", 1)
        if (category == 1 && str("number").isBlank()) refuse("请填写税号")
        val id = body.optLong("id")
        val voucher = if (id == 0L) JSONObject().put("id", nextId()).put("email", "").also { me.vouchers += it } else me.vouchers.byId(id) ?: refuse("发票抬头不存在", 404)
        voucher.put("category", category).put("header", header).put("number", str("number"))
            .put("value_added_tax", body.optBoolean("value_added_tax"))
        for (key in listOf("company_address", "company_phone", "company_bank", "company_bank_number")) voucher.put(key, str(key))
        // The app's VoucherInfo.toJson has no email; one sent anyway is kept.
        if (body.has("email")) voucher.put("email", str("email"))
        voucher
    }
    post("grass", "/v1/reimbursementVoucher/del") {
        val me = user
        me.vouchers.remove(me.vouchers.byId(body.optLong("id")) ?: refuse("发票抬头不存在", 404))
    }

    // ---- invoices
    post("grass", "/v1/invoice/canInvoice") {
        val me = user
        val open = invoiceableOrders(me).filter { body.optInt("state", 1) != 1 || remainingFen(it) > 0 }
        val groups = open.groupBy { it.j.optString("pay_at").take(10) }.map { (date, list) ->
            JSONObject().put("date", date).put("list", JSONArray(list.map { canInvoiceJson(it, date) }))
        }
        StubBackend.paged(groups, body, key = "list_date", defaultLimit = 200)
    }
    post("grass", "/v1/invoice/hasApplyList") {
        val me = user
        StubBackend.paged(common.invoices.filter { it.optLong("user_id") == me.id }.reversed(), body, defaultLimit = 200)
    }
    post("grass", "/v1/invoice/hasApplyDetail") {
        val me = user
        JSONObject().put("list", JSONArray(common.invoices.filter { it.optLong("user_id") == me.id && it.optLong("can_invoice_id") == body.optLong("id") }))
    }
    post("grass", "/v1/plane_domestic/byOrderNo") {
        val order = userOrder(user, str("order_no"))
        JSONObject().put("passenger_ticket", JSONArray(invoiceablePassengers(order).map {
            JSONObject().put("id", it.optLong("id")).put("name", passengerName(it)).put("final_price", it.optDouble("total_price"))
        }))
    }
    post("grass", "/v1/invoice/apply") {
        val me = user
        val canInvoiceId = body.optJSONArray("can_invoice_id")?.optLong(0) ?: 0L
        val order = invoiceableOrders(me).firstOrNull { common.canInvoiceIds[it.no] == canInvoiceId } ?: refuse("可开票记录不存在", 404)
        if (remainingFen(order) <= 0) refuse("该订单已开票", 409)
        val email = str("email").ifBlank { refuse("请填写接收邮箱") }
        val ps = body.optJSONArray("ps")?.toString() ?: "[]"
        val created = if (body.optBoolean("is_split")) {
            val splits = body.optJSONArray("split_plane_ticket")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
            if (splits.isEmpty()) refuse("请选择乘机人")
            val done = invoicedPassengerIds(order)
            splits.map { s ->
                val passenger = invoiceablePassengers(order).byId(s.optLong("passenger_id")) ?: refuse("乘机人不存在", 404)
                if (passenger.optLong("id") in done) refuse("${passengerName(passenger)}已开票", 409)
                val head = me.vouchers.byId(s.optLong("invoice_head_id")) ?: refuse("发票抬头不存在", 404)
                newInvoice(me, order, canInvoiceId, head, email, ps, Math.round(passenger.optDouble("total_price") * 100), listOf(passenger))
                    .put("split", JSONObject().put("id", passenger.optLong("id")).toString())
            }
        } else {
            val head = me.vouchers.byId(body.optLong("invoice_head_id")) ?: refuse("请选择发票抬头")
            listOf(newInvoice(me, order, canInvoiceId, head, email, ps, remainingFen(order), invoiceablePassengers(order)))
        }
        created.first()
    }

    // ---- trips: the user's plane-demand orders, as categories 5 (domestic) and 6 (international)
    post("grass", "/v1/trip/list") {
        val me = user
        val categories = body.optJSONArray("trip_category_list")?.let { a -> List(a.length()) { a.optInt(it) } }.orEmpty()
        val from = body.optLong("time_start") * 1000
        val to = body.optLong("time_end") * 1000
        val trips = demandState.orders.values.filter { it.user === me }.filter { o ->
            val created = StubBackend.millis(o.j.optString("created_at"))
            (categories.isEmpty() || tripCategory(o) in categories) &&
                (to <= 0 || created in from..to) &&
                when (body.optInt("state")) {
                    2 -> o.status == 10 || o.status == 20
                    3 -> o.status in listOf(30, 35, 100) && o.passengers.any { it.optInt("refund_status") != 20 && it.optInt("change_status") != 20 }
                    4 -> demandState.refunds.values.any { it.order === o }
                    else -> true
                }
        }.reversed().map(::tripJson)
        StubBackend.paged(trips, body, key = "trip_infos")
    }
}

internal fun List<JSONObject>.byId(id: Long): JSONObject? = firstOrNull { it.optLong("id") == id && id != 0L }

private fun keepOneDefault(contacts: List<JSONObject>) {
    if (contacts.isNotEmpty() && contacts.none { it.optBoolean("defaultContacts") }) contacts.first().put("defaultContacts", true)
}

private fun StubBackend.savePassenger(me: StubUser, body: JSONObject, insert: Boolean): JSONObject {
    val surName = body.optString("surName", body.optString("sur_name")).trim()
    val givenNames = body.optString("givenNames", body.optString("given_names")).trim()
    val name = body.optString("name").trim()
    if (name.isBlank() && (surName.isBlank() || givenNames.isBlank())) refuse("请填写乘客姓名")
    val passenger = if (insert) JSONObject().put("id", nextId()).also { me.passengers += it } else me.passengers.byId(body.optLong("id")) ?: refuse("乘客不存在", 404)
    passenger.put("name", name).put("surName", surName).put("givenNames", givenNames)
        .put("birthday", body.optString("birthday")).put("sex", body.optInt("sex")).put("phone", body.optString("phone")).put("email", body.optString("email"))
    val ids = body.optJSONArray("identifications") ?: JSONArray()
    passenger.put("identifications", JSONArray(List(ids.length()) { i ->
        val item = ids.getJSONObject(i)
        JSONObject().put("id", item.optLong("id").takeIf { it > 0 } ?: nextId()).put("category", item.optInt("category", 1))
            .put("id_card", item.optString("id_card")).put("expiration_date", item.optString("expiration_date"))
    }))
    return passenger
}

/** Paid, original (not rebook) orders of [me]; each gets a stable can-invoice id. */
private fun StubBackend.invoiceableOrders(me: StubUser): List<Order> =
    demandState.orders.values.filter { it.user === me && it.status in listOf(30, 35, 100) && it.j.optInt("order_type") != 2 }
        .onEach { common.canInvoiceIds.getOrPut(it.no) { nextId() } }

/** Refunded tickets are not invoiced. */
private fun invoiceablePassengers(order: Order) = order.passengers.filter { it.optInt("refund_status") != 20 }

private fun StubBackend.orderInvoices(order: Order) = common.invoices.filter { it.optString("order_no") == order.no }

private fun StubBackend.invoicedPassengerIds(order: Order): Set<Long> =
    orderInvoices(order).mapNotNull { runCatching { JSONObject(it.optString("split")).optLong("id") }.getOrNull() }.toSet()

private fun StubBackend.remainingFen(order: Order): Long {
    if (orderInvoices(order).any { it.optString("split").isBlank() }) return 0
    val done = invoicedPassengerIds(order)
    return invoiceablePassengers(order).filter { it.optLong("id") !in done }.sumOf { Math.round(it.optDouble("total_price") * 100) }
}

private fun StubBackend.canInvoiceJson(order: Order, date: String): JSONObject {
    val fen = remainingFen(order)
    val ticket = JSONObject().put("order_no", order.no)
        .put("dep_city_name", order.demand.j.optString("dep_city_name")).put("arr_city_name", order.demand.j.optString("arr_city_name"))
        .put("dep_time", order.segments.optJSONObject(0)?.optString("dep_time").orEmpty())
        .put("passenger_string", invoiceablePassengers(order).joinToString("、", transform = ::passengerName))
        .put("total_price", fen / 100.0)
    val international = order.j.optInt("is_international") == 1
    return JSONObject().put("id", common.canInvoiceIds.getValue(order.no)).put("source", if (international) 2 else 1)
        .put("source_id", order.j.optLong("id")).put("group_date", date).put("price", fen)
        .put(if (international) "plane_international_ticket" else "plane_domestic_ticket", ticket)
}

private fun StubBackend.newInvoice(me: StubUser, order: Order, canInvoiceId: Long, head: JSONObject, email: String, ps: String, fen: Long, passengers: List<JSONObject>): JSONObject {
    // The app keys applied invoices on order_no + created_at, so each record gets its own millisecond.
    common.lastInvoiceMillis = maxOf(StubBackend.now(), common.lastInvoiceMillis + 1)
    val goodInfo = JSONObject().put("dep_city", order.demand.j.optString("dep_city_name")).put("arr_city", order.demand.j.optString("arr_city_name"))
        .put("dep_time", order.segments.optJSONObject(0)?.optString("dep_time").orEmpty())
        .put("passenger_name", JSONArray(passengers.map(::passengerName)))
    return JSONObject().put("id", nextId()).put("user_id", me.id).put("can_invoice_id", canInvoiceId)
        .put("order_no", order.no).put("category", head.optInt("category")).put("header", head.optString("header"))
        .put("tax_identification_number", head.optString("number")).put("fee", fen)
        .put("address", head.optString("company_address")).put("phone", head.optString("company_phone"))
        .put("opening_bank", head.optString("company_bank")).put("bank_account", head.optString("company_bank_number"))
        .put("ps", ps).put("email", email).put("state", 1).put("good_info", goodInfo.toString())
        .put("source", if (order.j.optInt("is_international") == 1) 2 else 1)
        .put("created_at", StubBackend.time(common.lastInvoiceMillis, MILLIS_TIME)).put("split", "")
        .also { common.invoices += it }
}

private fun tripCategory(o: Order) = if (o.j.optInt("is_international") == 1) 6 else 5

private fun tripJson(o: Order): JSONObject {
    val first = o.segments.optJSONObject(0) ?: JSONObject()
    val last = o.segments.optJSONObject(o.segments.length() - 1) ?: first
    val nested = JSONObject().put("id", o.j.optLong("id")).put("order_no", o.no)
        .put("dep_city_name", o.demand.j.optString("dep_city_name")).put("arr_city_name", o.demand.j.optString("arr_city_name"))
        .put("dep_airport_name", first.optString("dep_airport_name")).put("arr_airport_name", last.optString("arr_airport_name"))
        .put("carrier_name", first.optString("airline_name")).put("carrier_code", first.optString("airline_code"))
        .put("flight_no", first.optString("flight_no")).put("dep_time", first.optString("dep_time")).put("arr_time", last.optString("arr_time"))
        .put("total_price", yuanText(o.j.optDouble("total_amount"))).put("amount", o.j.optDouble("total_amount").toInt())
        .put("is_international", o.j.optInt("is_international")).put("order_status", o.status).put("status_text", orderStatusText(o))
    return JSONObject().put("id", o.j.optLong("id")).put("trip_category", tripCategory(o)).put("trip_plane_demand", nested)
}

internal fun yuanText(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else String.format(java.util.Locale.US, "%.2f", value)
