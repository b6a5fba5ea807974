// Stands in for the customService host (/grass-customService): support conversations (queued,
// active, closed) with their queue, per-conversation message sequence and idle warnings, and the
// WebSocket /v1/user/support/ws that pushes message.created, conversation.accepted/ended and
// conversation.idle_warning_started/canceled. Operator calls (the support agent): agentAccept,
// agentReply, agentIdleWarning, agentClose.
package stubs

import org.json.JSONArray
import org.json.JSONObject

internal class Conversation(val j: JSONObject) {
    val messages = mutableListOf<JSONObject>()
    val id: Long get() = j.optLong("id")
    val userId: Long get() = j.optLong("user_id")
    var state: Int
        get() = j.optInt("state")
        set(value) { j.put("state", value).put("updated_at", StubBackend.time()) }
    fun json(): JSONObject = JSONObject(j.toString())
}

private const val AGENT = 1
private const val USER = 2
private const val SYSTEM = 3

internal fun StubBackend.registerCustomerService() {
    post("cs", "/v1/user/support/open") {
        val me = user
        snapshot(openConversation(me) ?: newConversation(me))
    }
    get("cs", "/v1/user/support/conversation") { openConversation(user)?.let { snapshot(it) } ?: JSONObject() }
    get("cs", "/v1/user/support/transcript") {
        val me = user
        val before = url.queryParameter("before_id")?.toLongOrNull() ?: 0L
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 30).coerceAtLeast(1)
        val mine = conversations.filter { it.userId == me.id }
        val older = mine.flatMap { it.messages }.sortedBy { it.optLong("id") }.filter { before <= 0 || it.optLong("id") < before }
        val current = openConversation(me)
        JSONObject().put("conversations", JSONArray(mine.map { it.j })).put("messages", JSONArray(older.takeLast(limit)))
            .put("current", current?.j ?: JSONObject.NULL).put("queue_position", current?.let { queuePosition(it) } ?: 0)
            .put("has_more", older.size > limit)
    }
    get("cs", "/v1/user/support/conversations/{id}/messages") {
        val c = userConversation(user, pathId)
        val after = url.queryParameter("after_seq")?.toLongOrNull() ?: 0L
        val limit = (url.queryParameter("limit")?.toIntOrNull() ?: 500).coerceAtLeast(1)
        JSONArray(c.messages.filter { it.optLong("seq") > after }.take(limit))
    }
    post("cs", "/v1/user/support/conversations/{id}/messages") {
        val me = user
        val c = userConversation(me, pathId)
        val clientId = str("client_message_id")
        c.messages.firstOrNull { clientId.isNotBlank() && it.optString("client_message_id") == clientId }?.let { return@post it }
        if (c.state != 1 && c.state != 2) refuse("会话已结束", 409)
        val text = str("text").ifBlank { refuse("消息不能为空") }
        if (c.j.optLong("idle_warning_id") > 0) {
            c.j.put("idle_warning_id", 0).put("idle_warning_at", "").put("idle_deadline_at", "")
            push("cs:${c.userId}", event("conversation.idle_warning_canceled", c, JSONObject().put("conversation", c.j)))
        }
        val replyText = c.messages.firstOrNull { it.optLong("id") == body.optLong("reply_message_id") && it.optLong("id") > 0 }?.optString("text").orEmpty()
        addMessage(c, USER, me.id, text, clientId).put("reply_message_id", if (replyText.isEmpty()) 0 else body.optLong("reply_message_id")).put("reply_text", replyText)
    }
    post("cs", "/v1/user/support/conversations/{id}/close") {
        val c = userConversation(user, pathId)
        if (c.state == 1 || c.state == 2) closeConversation(c, str("reason").ifBlank { "用户结束服务" })
        c.j
    }
    get("cs", "/v1/user/support/ws") { socket("cs:${user.id}") }

    operator("agentAccept") { agentAccept(str("phone"), str("agent_name").ifBlank { "小草客服" }) }
    operator("agentReply") { agentReply(str("phone"), str("text")) }
    operator("agentIdleWarning") { agentIdleWarning(str("phone"), body.optInt("seconds", 120)) }
    operator("agentClose") { agentClose(str("phone"), str("reason").ifBlank { "客服结束服务" }) }
}

/** A support agent takes the queued conversation of the user with [phone]; returns the conversation. */
fun StubBackend.agentAccept(phone: String, agentName: String = "小草客服"): JSONObject = locked {
    val c = conversationOf(phone)
    if (c.state != 1) refuse("会话不在排队中", 409)
    val now = StubBackend.time()
    val agentId = nextId()
    c.j.put("agent_id", agentId).put("assigned_at", now)
        .put("agent", JSONObject().put("id", agentId).put("display_name", agentName).put("presence", 1).put("max_sessions", 5))
    c.state = 2
    push("cs:${c.userId}", event("conversation.accepted", c, c.j))
    addMessage(c, SYSTEM, 0, "客服 $agentName 为您服务", "", "conversation.accepted")
    c.json()
}

/** The agent answers in the active conversation of the user with [phone]; returns the message. */
fun StubBackend.agentReply(phone: String, text: String): JSONObject = locked {
    val c = conversationOf(phone)
    if (c.state != 2) refuse("会话未接入", 409)
    addMessage(c, AGENT, c.j.optLong("agent_id"), text.ifBlank { refuse("消息不能为空") }, "")
}

/** The agent warns the user with [phone] that the conversation ends after [seconds] without a reply (the user's next message cancels it). */
fun StubBackend.agentIdleWarning(phone: String, seconds: Int = 120): JSONObject = locked {
    val c = conversationOf(phone)
    if (c.state != 2) refuse("会话未接入", 409)
    val now = StubBackend.now()
    c.j.put("idle_warning_id", nextId()).put("idle_warning_at", StubBackend.time(now)).put("idle_deadline_at", StubBackend.time(now + seconds * 1000L))
    val message = addMessage(c, SYSTEM, 0, "您已较长时间未回复，会话将在${seconds}秒后自动结束", "", "conversation.idle_warning", pushIt = false)
    push("cs:${c.userId}", event("conversation.idle_warning_started", c, JSONObject().put("conversation", c.j).put("message", message)))
    c.json()
}

/** The agent ends the open conversation of the user with [phone]. */
fun StubBackend.agentClose(phone: String, reason: String = "客服结束服务"): JSONObject = locked {
    val c = conversationOf(phone)
    closeConversation(c, reason)
    c.json()
}

private fun StubBackend.conversationOf(phone: String): Conversation {
    val u = users.firstOrNull { it.phone == phone } ?: refuse("没有该手机号的用户", 404)
    return openConversation(u) ?: refuse("该用户没有进行中的会话", 404)
}

private fun StubBackend.openConversation(me: StubUser) = conversations.lastOrNull { it.userId == me.id && (it.state == 1 || it.state == 2) }

private fun StubBackend.userConversation(me: StubUser, id: Long) = conversations.firstOrNull { it.id == id && it.userId == me.id } ?: refuse("会话不存在", 404)

private fun StubBackend.queuePosition(c: Conversation): Int = if (c.state == 1) conversations.filter { it.state == 1 }.indexOf(c) + 1 else 0

private fun StubBackend.snapshot(c: Conversation) = JSONObject().put("conversation", c.j).put("queue_position", queuePosition(c))

private fun event(name: String, c: Conversation, data: JSONObject) = JSONObject().put("event", name).put("conversation_id", c.id).put("data", data)

private fun StubBackend.newConversation(me: StubUser): Conversation {
    val id = nextId()
    val now = StubBackend.time()
    val c = Conversation(JSONObject().put("id", id).put("conversation_no", "CS$id").put("user_id", me.id).put("agent_id", 0).put("state", 1)
        .put("priority", 1).put("last_seq", 0).put("user_unread", 0).put("first_message", "").put("last_message", "")
        .put("last_human_sender_type", 0).put("last_user_message_at", "").put("last_agent_message_at", "").put("idle_warning_id", 0)
        .put("idle_warning_at", "").put("idle_deadline_at", "").put("close_reason", "").put("rating", 0).put("queue_at", now)
        .put("assigned_at", "").put("close_at", "").put("last_message_at", "").put("created_at", now).put("updated_at", now))
    conversations += c
    return c
}

/** Appends with the next seq, updates the conversation's last_* and pushes message.created. */
private fun StubBackend.addMessage(c: Conversation, sender: Int, senderId: Long, text: String, clientId: String, eventType: String = "", pushIt: Boolean = true): JSONObject {
    val seq = c.j.optLong("last_seq") + 1
    val now = StubBackend.time()
    val m = JSONObject().put("id", nextId()).put("conversation_id", c.id).put("seq", seq).put("client_message_id", clientId)
        .put("sender_type", sender).put("sender_id", senderId).put("content_type", 1).put("text", text).put("image", "")
        .put("reply_message_id", 0).put("reply_text", "").put("event_type", eventType).put("extra_json", "").put("created_at", now)
        .put("delivery_state", "sent")
    c.messages += m
    c.j.put("last_seq", seq).put("last_message", text).put("last_message_at", now).put("updated_at", now)
    when (sender) {
        USER -> c.j.put("last_user_message_at", now).put("last_human_sender_type", USER).also { if (it.optString("first_message").isEmpty()) it.put("first_message", text) }
        AGENT -> c.j.put("last_agent_message_at", now).put("last_human_sender_type", AGENT)
    }
    if (pushIt) push("cs:${c.userId}", event("message.created", c, m))
    return m
}

private fun StubBackend.closeConversation(c: Conversation, reason: String) {
    c.j.put("close_reason", reason).put("close_at", StubBackend.time()).put("idle_warning_id", 0)
    c.state = 3
    push("cs:${c.userId}", event("conversation.ended", c, c.j))
}

/** An active conversation whose idle deadline passed without a user message ends. */
internal fun StubBackend.sweepConversations() {
    conversations.filter { it.state == 2 && it.j.optString("idle_deadline_at").isNotBlank() && it.j.optLong("idle_warning_id") > 0 }
        .filter { StubBackend.millis(it.j.optString("idle_deadline_at")) < StubBackend.now() }
        .forEach { closeConversation(it, "长时间未回复，会话已自动结束") }
}
