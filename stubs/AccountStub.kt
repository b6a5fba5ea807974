// Stands in for the passport host (SMS codes, phone and WeChat login, login info, phone change,
// WeChat binding), the grass host's account calls (account deletion, app version check, station
// messages, feedback) and the aircraft host's city and airport list (read from stubs/locations.json).
// Operator calls: publishStationMessage, publishAppVersion.
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal class AppVersion(val version: String, val build: Long, val force: Boolean, val notes: String, val url: String)

internal class AccountState {
    val stationMessages = mutableListOf<JSONObject>()
    /** "userId:messageId" of the messages each user has been shown (the app has no read call: a listed message is read). */
    val readStationMessages = mutableSetOf<String>()
    var appVersion: AppVersion? = null
}

internal fun StubBackend.registerAccount() {
    post("passport", "/v1/phoneCode") { sendCode(str("phone")) }

    post("passport", "/v1/token_by_phone") {
        val phone = str("phone")
        checkCode(phone, str("code"))
        val existing = users.firstOrNull { it.phone == phone }
        loginToken(existing ?: newUser(phone), existing == null)
    }

    post("passport", "/v1/login_info") { JSONObject().put("phone", user.phone).put("wx_open_id", user.wxOpenId) }

    post("passport", "/v1/updatePhone") {
        val phone = str("phone")
        if (phone == user.phone) refuse("新手机号与当前手机号相同")
        if (users.any { it.phone == phone }) refuse("该手机号已被使用", 409)
        sendCode(phone)
    }

    post("passport", "/v1/checkPhone") {
        val me = user
        val phone = str("phone")
        if (users.any { it.phone == phone && it !== me }) refuse("该手机号已被使用", 409)
        checkCode(phone, str("code"))
        me.phone = phone
    }

    post("passport", "/v1/token_by_wx") {
        val openId = "wx-" + str("code").ifBlank { refuse("微信授权失败") }
        val existing = users.firstOrNull { it.wxOpenId == openId }
        loginToken(existing ?: newUser("").also { it.wxOpenId = openId }, existing == null)
    }

    post("passport", "/v1/bindingWx") { user.wxOpenId = "wx-" + str("code").ifBlank { refuse("微信授权失败") } }
    post("passport", "/v1/unBindingWx") { user.wxOpenId = "" }

    post("grass", "/v1/user/del/status") { deletionJson(user) }
    post("grass", "/v1/user/del") {
        val me = user
        if (me.deletion == null) {
            val at = StubBackend.now()
            me.deletion = JSONObject().put("request_no", "DEL${nextId()}").put("requested_at", at).put("execute_at", at + 7 * DAY)
        }
        deletionJson(me)
    }
    post("grass", "/v1/user/del/cancel") {
        val me = user
        if (me.deletion == null) refuse("没有待处理的注销申请", 409)
        me.deletion = null
        deletionJson(me)
    }

    post("grass", "/v1/app/version") {
        val build = body.optLong("build_number")
        val latest = account.appVersion
        val newer = latest != null && latest.build > build
        JSONObject()
            .put("force", if (!newer) 0 else if (latest!!.force) 2 else 1)
            .put("action", if (!newer) "none" else if (latest!!.force) "force" else "recommend")
            .put("latest_version", latest?.version ?: str("version"))
            .put("latest_build", latest?.build ?: build)
            .put("minimum_supported_build", if (latest?.force == true) latest.build else 0)
            .put("update_url", latest?.url.orEmpty())
            .put("release_notes", latest?.notes.orEmpty())
            .put("policy_revision", "1")
    }

    post("grass", "/v1/station_message/list") {
        val me = user
        val visible = account.stationMessages
            .filter { it.optLong("user_id") == 0L || it.optLong("user_id") == me.id }
            .reversed()
            .map { JSONObject(it.toString()).apply { remove("user_id") } }
            .onEach { if ("${me.id}:${it.optLong("id")}" in account.readStationMessages) it.put("read_state", 2) }
        StubBackend.paged(visible, body, defaultLimit = 20).also { page ->
            page.getJSONArray("list").let { list -> (0 until list.length()).forEach { account.readStationMessages += "${me.id}:${list.getJSONObject(it).optLong("id")}" } }
        }
    }

    post("grass", "/v1/feedback") {
        val me = user
        val content = str("content")
        if (content.isBlank()) refuse("请输入反馈信息")
        if (content.length > 300) refuse("反馈内容不能超过300字")
        me.feedback += JSONObject().put("contact", str("contact")).put("content", content).put("created_at", StubBackend.time())
    }

    post("aircraft", "/v1/user/refreshAirportAndCity") {
        val version = locations.optString("version")
        if (str("version") == version) JSONObject().put("version", version).put("cities", JSONArray()).put("airports", JSONArray())
        else locations
    }

    operator("publishStationMessage") {
        publishStationMessage(str("title"), str("content"), str("phone").ifBlank { null }, str("category").ifBlank { "system" })
    }
    operator("publishAppVersion") {
        publishAppVersion(str("version"), body.optLong("build"), body.optBoolean("force"), str("notes"), str("url").ifBlank { null })
    }
}

internal const val DAY = 24 * 3600_000L

private fun StubBackend.loginToken(user: StubUser, isNew: Boolean): JSONObject = JSONObject()
    .put("access_token", issueToken(user))
    .put("access_expire", 30 * 24 * 3600)
    .put("is_new", isNew)
    .put("refresh_after", 0)

internal fun deletionJson(user: StubUser): JSONObject {
    val d = user.deletion ?: return JSONObject().put("requested", false).put("status", 0).put("status_text", "未申请注销").put("can_cancel", false)
    val left = ((d.optLong("execute_at") - StubBackend.now()) / 1000).coerceAtLeast(0)
    return JSONObject().put("requested", true).put("request_no", d.optString("request_no"))
        .put("status", 10).put("status_text", "注销申请审核中")
        .put("requested_at", StubBackend.time(d.optLong("requested_at"))).put("execute_at", StubBackend.time(d.optLong("execute_at")))
        .put("remaining_seconds", left).put("can_cancel", left > 0)
}

/** Publishes an in-app message to every user, or to the user with [phone] only; returns its id. */
fun StubBackend.publishStationMessage(title: String, content: String, phone: String? = null, category: String = "system"): Long = locked {
    val userId = phone?.let { p -> users.firstOrNull { it.phone == p }?.id ?: refuse("没有该手机号的用户", 404) } ?: 0L
    val id = nextId()
    account.stationMessages += JSONObject().put("id", id).put("user_id", userId).put("category", category)
        .put("biz_type", "notice").put("biz_no", "").put("title", title).put("content", content)
        .put("payload", JSONObject.NULL).put("read_state", 1).put("published_at", StubBackend.time())
    id
}

/** Publishes a newer app version; the version check then offers it to builds below [build] (forced when [force]). */
fun StubBackend.publishAppVersion(version: String, build: Long, force: Boolean = false, notes: String = "", url: String? = null) = locked {
    if (version.isBlank() || build <= 0) refuse("version and build are required")
    account.appVersion = AppVersion(version, build, force, notes, url ?: "$baseUrl/download/grass-$version.apk")
}
