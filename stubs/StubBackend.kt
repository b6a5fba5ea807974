// Stands in for the app's whole backend: the five hosts GrassNetworkConfig joins to one base address
// (/grass-trip, /grass-passport, /grass-pay/open/user, /aircraft-warehouse, /grass-customService),
// their two event streams and two WebSockets, with real state kept in memory. The parties the app
// does not play (merchant, support agent, ticketing office, payment provider) act through the
// operator calls: Kotlin methods on this class, or POST (or GET with query parameters)
// /_operator/<name> for a person running it standalone. The areas are in the files beside this one.
package stubs

import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** An answer other than 200: the envelope carries [code] and the message as "msg". */
class StubRefused(val code: Int, message: String) : RuntimeException(message)

internal fun refuse(message: String, code: Int = 400): Nothing = throw StubRefused(code, message)

class StubUser(val id: Long, var phone: String) {
    var wxOpenId = ""
    var deletion: JSONObject? = null
    val contacts = mutableListOf<JSONObject>()
    val passengers = mutableListOf<JSONObject>()
    val vouchers = mutableListOf<JSONObject>()
    val feedback = mutableListOf<JSONObject>()
}

/** One request: its JSON body (for operator paths also the query parameters), the number in its path, its caller. */
class StubCall(private val backend: StubBackend, val body: JSONObject, val pathId: Long, val url: HttpUrl, private val token: String?) {
    /** The caller; answers 401 when the raw Authorization token is missing or unknown. */
    val user: StubUser get() = backend.tokens[token.orEmpty()] ?: refuse("登录已过期", 401)
    fun str(name: String): String = body.optString(name).takeUnless { it == "null" }.orEmpty().trim()
}

class StubBackend(locationsFile: File = File(System.getProperty("stub.locations", "stubs/locations.json"))) {
    private val server = MockWebServer()
    internal val lock = ReentrantLock()
    private val changed = lock.newCondition()
    internal val routes = HashMap<String, StubCall.() -> Any?>()
    internal val sockets = HashMap<String, MutableSet<WebSocket>>()
    internal val locations = JSONObject(locationsFile.readText())

    /** How long an event-stream call waits for a payment before it answers with the status as it stands. */
    var eventWaitMillis = 15_000L
    var baseUrl = ""
        private set
    private var stopped = false

    internal val account = AccountState()
    internal val common = CommonState()
    internal val demandState = PlaneDemandState()
    internal val pay = PayState()
    internal val conversations = mutableListOf<Conversation>()
    internal val users = mutableListOf<StubUser>()
    internal val tokens = HashMap<String, StubUser>()
    private val codes = HashMap<String, Pair<String, Long>>()
    private var seq = 1000L
    internal fun nextId() = ++seq

    init {
        registerAccount()
        registerCommonInfo()
        registerPlaneDemand()
        registerCustomerService()
        registerPay()
        operator("code") { JSONObject().put("phone", str("phone")).put("code", lastCode(str("phone"))) }
        operator("state") { state(str("phone")) }
    }

    /** Starts on [port] (0 = a free one) and returns "http://127.0.0.1:PORT", the value for the grass.backend property. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        return baseUrl
    }

    fun shutdown() {
        lock.withLock {
            stopped = true
            signal()
            sockets.values.flatten().forEach { it.close(1001, "shutdown") }
        }
        server.shutdown()
    }

    /** The last SMS code sent to [phone] (also printed to stdout), or null. */
    fun lastCode(phone: String): String? = lock.withLock { codes[phone]?.first }

    /** Everything the stub holds for the user with [phone], as JSON (also GET /_operator/state?phone=). */
    fun state(phone: String): JSONObject = locked {
        val u = users.firstOrNull { it.phone == phone } ?: refuse("没有该手机号的用户", 404)
        JSONObject().put("id", u.id).put("phone", u.phone).put("wx_open_id", u.wxOpenId)
            .put("deletion", deletionJson(u)).put("feedback", JSONArray(u.feedback))
            .put("contacts", JSONArray(u.contacts)).put("passengers", JSONArray(u.passengers)).put("vouchers", JSONArray(u.vouchers))
            .put("invoices", JSONArray(common.invoices.filter { it.optLong("user_id") == u.id }))
            .also { planeDemandState(u, it) }
            .put("conversations", JSONArray(conversations.filter { it.userId == u.id }.map { c -> c.json().put("messages", JSONArray(c.messages)) }))
    }

    internal fun <T> locked(block: () -> T): T = lock.withLock { sweep(); block() }

    /** Wakes the event streams waiting in [awaitChange]; called by every state change they wait for. */
    internal fun signal() = changed.signalAll()

    /** Waits (lock held, released while waiting) until [done] or [eventWaitMillis] has passed. */
    internal fun awaitChange(done: () -> Boolean) {
        var left = TimeUnit.MILLISECONDS.toNanos(eventWaitMillis)
        while (!done() && !stopped && left > 0) left = changed.awaitNanos(left)
    }

    internal fun sweep() {
        sweepPayOrders()
        sweepConversations()
    }

    // ---- users, codes, tokens

    internal fun sendCode(phone: String) {
        if (!PHONE.matches(phone)) refuse("手机号格式不正确")
        val code = (100000..999999).random().toString()
        codes[phone] = code to now() + 10 * 60_000
        println("[stub] SMS code for $phone: $code")
    }

    internal fun checkCode(phone: String, code: String) {
        val sent = codes[phone]
        if (sent == null || sent.first != code || sent.second < now()) refuse("验证码错误或已过期")
        codes.remove(phone)
    }

    internal fun issueToken(user: StubUser): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user }

    internal fun newUser(phone: String) = StubUser(nextId(), phone).also { users += it }

    // ---- routing

    internal fun post(host: String, path: String, handler: StubCall.() -> Any?) { routes["POST $host $path"] = handler }
    internal fun get(host: String, path: String, handler: StubCall.() -> Any?) { routes["GET $host $path"] = handler }
    internal fun operator(name: String, handler: StubCall.() -> Any?) { routes["* operator /$name"] = handler }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, "bad request")
        val path = url.encodedPath.replace(Regex("/+"), "/")
        val prefix = HOSTS.keys.firstOrNull { path.startsWith("$it/") } ?: return reply(404, "no such path: $path")
        val host = HOSTS.getValue(prefix)
        var id = 0L
        val pattern = path.removePrefix(prefix).replace(Regex("/(\\d+)(?=/|$)")) { id = it.groupValues[1].toLong(); "/{id}" }
        val handler = routes["${request.method} $host $pattern"] ?: routes["* $host $pattern"] ?: return reply(404, "no such path: $path")
        val body = runCatching { JSONObject(request.body.readUtf8().ifBlank { "{}" }) }.getOrElse { return reply(400, "body is not a JSON object") }
        if (host == "operator") url.queryParameterNames.forEach { body.put(it, url.queryParameter(it)) }
        val call = StubCall(this, body, id, url, request.getHeader("Authorization"))
        return try {
            when (val result = locked { call.handler() }) {
                is MockResponse -> result
                is JSONObject, is JSONArray -> reply(200, "ok", result)
                else -> reply(200, "ok", JSONObject())
            }
        } catch (e: StubRefused) {
            reply(e.code, e.message.orEmpty())
        } catch (e: RuntimeException) {
            e.printStackTrace()
            reply(500, e.toString())
        }
    }

    private fun reply(code: Int, msg: String, data: Any? = null): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSONObject().put("code", code).put("msg", msg).also { if (data != null) it.put("data", data) }.toString())

    /** An event stream that writes one `data:<value>` line (no space: the app does not trim) and closes. */
    internal fun eventStream(value: Any): MockResponse = MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setBody("data:$value\n\n")

    /** Upgrades to a WebSocket kept under [key] ("help:<userId>", "cs:<userId>") for [push]; the app sends nothing on it. */
    internal fun socket(key: String): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            lock.withLock { sockets.getOrPut(key) { mutableSetOf() } += webSocket }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(webSocket: WebSocket) = lock.withLock { sockets[key]?.remove(webSocket); Unit }
    })

    internal fun push(key: String, frame: JSONObject) {
        sockets[key]?.forEach { it.send(frame.toString()) }
    }

    internal companion object {
        val HOSTS = linkedMapOf(
            "/grass-trip" to "grass",
            "/grass-passport" to "passport",
            "/grass-pay/open/user" to "pay",
            "/aircraft-warehouse" to "aircraft",
            "/grass-customService" to "cs",
            "/_operator" to "operator",
        )
        val PHONE = Regex("^1\\d{10}$")
        private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun now() = System.currentTimeMillis()

        /** China time, "yyyy-MM-dd HH:mm:ss" (or [pattern]), as the app parses it. */
        fun time(millis: Long = now(), pattern: DateTimeFormatter = TIME): String = Instant.ofEpochMilli(millis).atZone(ZONE).format(pattern)

        fun millis(text: String): Long = java.time.LocalDateTime.parse(text.take(19).replace(' ', 'T')).atZone(ZONE).toInstant().toEpochMilli()

        /** A page of [items] under [key], with page, limit and has_more as the app's list calls read them. */
        fun paged(items: List<Any>, body: JSONObject, key: String = "list", defaultLimit: Int = 10): JSONObject {
            val page = body.optInt("page", 1).coerceAtLeast(1)
            val limit = body.optInt("limit", defaultLimit).coerceAtLeast(1)
            val from = ((page - 1) * limit).coerceAtMost(items.size)
            val to = (from + limit).coerceAtMost(items.size)
            return JSONObject().put(key, JSONArray(items.subList(from, to))).put("page", page).put("limit", limit).put("has_more", to < items.size)
        }
    }
}

/** Standalone: `mvn -B -q test-compile exec:java -Dstub.port=8080` serves on that port until stopped. */
fun main() {
    val backend = StubBackend()
    val url = backend.start(System.getProperty("stub.port", "8080").toInt())
    println("[stub] backend at $url (run the app with -Dgrass.backend=$url); operator calls: POST $url/_operator/<name>")
    Thread.currentThread().join()
}
