/*
 * Wraps the plane-demand server endpoints and keeps account-bound in-memory caches for the first
 * page of demands, the help list and order details, plus stores for locations, publish drafts and
 * help chat records. Most calls build a JSONObject body, send it through api.grass inside wrap,
 * and map the response data into domain objects. Before any account-bound cache is read,
 * ensureDemandCacheOwner compares the current accountKey with the one the caches were filled under
 * and drops them on a mismatch. Network results are cached only if the account key captured before
 * the request still matches afterwards. The location list is loaded from disk at construction and
 * handed to PlaneDemandFlightTimeCalculator. Detail calls re-fetch it when it is empty.
 */
package com.renrira.grass.data.planeDemand

import android.content.Context

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.ApiResult
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.domain.planeDemand.PlaneDemandBuyResult
import com.renrira.grass.domain.planeDemand.PlaneDemandFlightTimeCalculator
import com.renrira.grass.domain.planeDemand.PlaneDemandHelp
import com.renrira.grass.domain.planeDemand.PlaneDemandHelpRecord
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.domain.planeDemand.PlaneDemandRebook
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookFullDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandRebookOrderOption
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

import org.json.JSONArray
import org.json.JSONObject

/**
 * accountKey is invoked on every cache access rather than stored once, so an account switch is
 * noticed the next time any cached list or order is read.
 */
class PlaneDemandRepository(
    private val api: ApiClient,
    context: Context,
    private val accountKey: () -> String = { "" },
) {
    // Holds only a page-1 result, because list writes it only when page == 1.
    private var demandListCache: PlaneDemandPageResult? = null
    // Holds page 1 plus any later pages appended by helpList, deduplicated by help id.
    private var helpListCache: PlaneDemandHelpPageResult? = null
    // Keyed by order number, filled by orderDetail and emptied whenever the account changes.
    private val orderDetailCache = mutableMapOf<String, PlaneDemandOrderDetail>()
    // The account key that the three caches above currently belong to, captured once at
    // construction.
    private var demandCacheOwner = accountKey.invoke()
    private val locationStore = DemandLocationCache(context.applicationContext)
    private val publishDraftStore = PlaneDemandPublishDraftStore(context.applicationContext)
    // Receives the accountKey lambda itself, so the chat store can resolve the account on each
    // call.
    private val chatCache = PlaneDemandChatCache(context.applicationContext, accountKey)

    // refreshLocations replaces this with a new list reference, and @Volatile makes that swap
    // visible to readers on other threads.
    @Volatile
    private var locationCache = locationStore.load()

    init {
        // Seeds the calculator with the on-disk list so it has locations before any network
        // refresh.
        PlaneDemandFlightTimeCalculator.updateLocations(locationCache)
    }

    // Returns null when nothing is cached, which callers can tell apart from a cached empty page.
    fun cachedDemandList(): List<PlaneDemandInfo>? {
        ensureDemandCacheOwner()
        return demandListCache?.demands
    }

    // Only the demand page is dropped. The help list and order details stay cached.
    fun invalidateDemandList() {
        demandListCache = null
    }

    fun cachedHelpList(): List<PlaneDemandHelp>? {
        ensureDemandCacheOwner()
        return helpListCache?.helps
    }

    // Sets the unread count of the matching help to 0. If no help list is cached, nothing changes.
    fun markCachedHelpRead(helpId: Long) {
        ensureDemandCacheOwner()
        helpListCache = helpListCache?.let { cache ->
            cache.copy(
                helps = cache.helps.map { if (it.id == helpId) it.copy(userUnreadCount = 0) else it },
            )
        }
    }

    // With no existing cache, a page-1 result is built with limit 10 and hasMore guessed from the
    // size, e.g. 10 items gives true and 9 gives false.
    fun replaceCachedHelpList(list: List<PlaneDemandHelp>) {
        ensureDemandCacheOwner()
        helpListCache = helpListCache?.copy(helps = list)
            ?: PlaneDemandHelpPageResult(
                helps = list,
                page = 1,
                limit = 10,
                hasMore = list.size >= 10,
            )
    }

    // Reads chat records from the persistent chat store, not the in-memory caches, so it skips the
    // owner check.
    fun cachedHelpRecords(helpId: Long): List<PlaneDemandHelpRecord> = chatCache.load(helpId)

    // The chat store combines the displayed and incoming records, saves the combination and
    // returns the list the caller should now show.
    fun mergeAndCacheHelpRecords(
        helpId: Long,
        displayed: List<PlaneDemandHelpRecord>,
        incoming: List<PlaneDemandHelpRecord>,
    ): List<PlaneDemandHelpRecord> = chatCache.mergeAndSave(helpId, displayed, incoming)

    // Returns null for orders never fetched under the current account.
    fun cachedOrderDetail(orderNo: String): PlaneDemandOrderDetail? {
        ensureDemandCacheOwner()
        return orderDetailCache[orderNo]
    }

    fun loadPublishDraft(): PlaneDemandPublishDraft = publishDraftStore.load()

    fun savePublishDraft(draft: PlaneDemandPublishDraft) {
        publishDraftStore.save(draft)
    }

    // Sends the order number to the event endpoint through grassEvent and returns the parsed event
    // payload as a string.
    suspend fun payResult(orderNo: String): RepoResult<String> = wrap {
        val body = JSONObject().put("order_no", orderNo)
        when (val result = api.grassEvent("/v1/plane_demand/pay_result_sse", body)) {
            is ApiResult.Error -> RepoResult.Error(result.message)
            is ApiResult.Success -> RepoResult.Success(parsePlaneDemandEventData(result.data))
        }
    }

    // The event payload is read as an integer status, and a non-numeric value becomes 0.
    suspend fun rebookPayResult(rebookNo: String): RepoResult<Int> = wrap {
        val body = JSONObject().put("rebook_no", rebookNo)
        when (val result = api.grassEvent("/v1/plane_demand/rebook_pay_result_sse", body)) {
            is ApiResult.Error -> RepoResult.Error(result.message)
            is ApiResult.Success -> RepoResult.Success(parsePlaneDemandEventData(result.data).toIntOrNull() ?: 0)
        }
    }

    fun cachedLocations(): List<DemandLocation> = locationCache

    // The history is resolved against the current location list.
    fun locationHistory(): List<DemandLocation> = locationStore.history(locationCache)

    /** Airports are remembered as their city entry when that city is known. */
    fun rememberLocation(location: DemandLocation) {
        // An airport is swapped for the non-airport entry whose code equals its cityCode, e.g. an
        // airport with cityCode X becomes city X. With no such city cached, the airport itself is
        // remembered.
        val stable = if (location.airport) {
            locationCache.firstOrNull { !it.airport && it.code == location.cityCode } ?: location
        } else {
            location
        }
        locationStore.remember(stable)
    }

    fun clearLocationHistory() {
        locationStore.clearHistory()
    }

    suspend fun locations(): RepoResult<List<DemandLocation>> {
        // Serves from the in-memory list when it is non-empty. Otherwise it goes to the network.
        return cachedLocations().takeIf { it.isNotEmpty() }?.let { RepoResult.Success(it) } ?: refreshLocations()
    }

    // The stored version goes in the request body. The store and the response decide what parse
    // returns for a given version.
    suspend fun refreshLocations(): RepoResult<List<DemandLocation>> = wrap {
        val body = JSONObject().put("version", locationStore.getVersion())
        api.aircraft("/v1/user/refreshAirportAndCity", body).map { data ->
            val parsed = DemandLocationCache.parse(data)
            // An empty parse leaves the previous list, the calculator and the disk copy untouched,
            // and the method still returns the old list.
            if (parsed.isNotEmpty()) {
                locationCache = parsed
                PlaneDemandFlightTimeCalculator.updateLocations(parsed)
                locationStore.save(data, parsed)
            }
            cachedLocations()
        }
    }

    suspend fun searchLocations(keyword: String): RepoResult<List<DemandLocation>> {
        // Input is trimmed and lowercased, then spaces are removed, e.g. " Ab C " becomes "abc".
        val spaced = keyword.trim().lowercase()
        val query = spaced.replace(" ", "")
        // A blank keyword returns an empty list without scanning the cache.
        if (query.isEmpty()) return RepoResult.Success(emptyList())

        // Exact match first, then prefix, then substring, then the rest.
        fun rank(item: DemandLocation): Int {
            // Each field is compared against the space-free query, so a candidate value that
            // contains spaces cannot reach tier 0.
            val values = listOf(item.code, item.name, item.spelling) + item.aliases
            return when {
                values.any { it.lowercase() == query } -> 0
                values.any { it.lowercase().startsWith(query) } -> 1
                values.any { it.lowercase().contains(query) } -> 2
                else -> 3
            }
        }
        // sortedBy is stable, so entries in the same tier keep their cache order. At most 30
        // results are returned.
        val items = locationCache
            .filter { it.matches(query) }
            .sortedBy(::rank)
            .take(30)
        return RepoResult.Success(items)
    }

    suspend fun publish(body: JSONObject): RepoResult<String> = wrap {
        // Returns the new demand_no. optString yields an empty string when the key is missing.
        api.grass("/v1/plane_demand/publish", body).map { data -> data.optString("demand_no") }
    }

    suspend fun list(page: Int = 1, limit: Int = 10, forceRefresh: Boolean = false): RepoResult<PlaneDemandPageResult> {
        // The owner is captured before the suspending request, so a result that arrives after an
        // account switch is not stored under the new account.
        ensureDemandCacheOwner()
        val owner = accountKey()
        // Page 1 comes from the cache unless forceRefresh is set. Later pages always hit the
        // network.
        if (page == 1 && !forceRefresh) demandListCache?.let { return RepoResult.Success(it) }
        return wrap {
            val body = JSONObject().put("page", page).put("limit", limit)
            // page and limit fall back to the requested values when absent and are raised to at
            // least 1, e.g. a server page of 0 becomes 1.
            api.grass("/v1/plane_demand/list", body).map { data ->
                val result = PlaneDemandPageResult(
                    demands = data.optJSONArray("list")?.objects()?.map { PlaneDemandInfo.fromJson(it) }.orEmpty(),
                    page = data.optInt("page", page).coerceAtLeast(1),
                    limit = data.optInt("limit", limit).coerceAtLeast(1),
                    hasMore = data.optBoolean("has_more", false),
                )
                if (page == 1 && owner == accountKey()) demandListCache = result
                result
            }
        }
    }

    suspend fun detail(demandNo: String): RepoResult<Pair<PlaneDemandInfo, List<PlaneDemandQuote>>> {
        // Locations are refreshed first when none are cached. A failed refresh is ignored and the
        // detail request still goes ahead.
        ensureFlightTimeLocations()
        return wrap {
            val body = JSONObject().put("demand_no", demandNo)
            api.grass("/v1/plane_demand/detail", body).map { data ->
                val rootDemand = checkNotNull(data.optJSONObject("demand")) {
                    "需求详情数据缺失"
                }
                val demand = PlaneDemandInfo.fromJson(rootDemand)
                // Demand number, both place names and the date text must all be non-blank, or the
                // call fails with this message.
                check(
                    demand.demandNo.isNotBlank() &&
                        demand.depName.isNotBlank() &&
                        demand.arrName.isNotBlank() &&
                        demand.dateText.isNotBlank(),
                ) { "需求详情数据不完整" }
                val quotes = data.optJSONArray("quotes")?.objects()?.map { PlaneDemandQuote.fromJson(it) }.orEmpty()
                // Quotes are sorted by quoteStatus descending, then sortAmount ascending, e.g.
                // status 2 before status 1, and within equal status the lower amount first.
                demand to quotes.sortedWith(
                    compareByDescending<PlaneDemandQuote> { it.quoteStatus }.thenBy { it.sortAmount },
                )
            }
        }
    }

    suspend fun status(demandNo: String, action: String): RepoResult<Int> = wrap {
        val body = JSONObject().put("demand_no", demandNo).put("action", action)
        // Returns the resulting status. optInt gives 0 when the key is missing.
        api.grass("/v1/plane_demand/status", body).map { data -> data.optInt("status") }
    }

    /**
     * Reopens a cancelled demand as a new demand and returns the new demand_no; an error is thrown
     * with the server's message.
     */
    suspend fun reopenDemand(demandNo: String): String {
        // Unlike the other calls, this one is not wrapped and does not return RepoResult. An error
        // response throws IllegalStateException through error(), so callers must catch it.
        val body = JSONObject().put("demand_no", demandNo).put("action", "reopen")
        return when (val result = api.grass("/v1/plane_demand/status", body)) {
            is ApiResult.Success -> result.data.optString("demand_no")
            is ApiResult.Error -> error(result.message)
        }
    }

    suspend fun buy(body: JSONObject): RepoResult<PlaneDemandBuyResult> = wrap {
        api.grass("/v1/plane_demand/buy", body).map { data -> PlaneDemandBuyResult.fromJson(data) }
    }

    suspend fun orderDetail(orderNo: String): RepoResult<PlaneDemandOrderDetail> {
        ensureDemandCacheOwner()
        val owner = accountKey()
        ensureFlightTimeLocations()
        return wrap {
            val body = JSONObject().put("order_no", orderNo)
            api.grass("/v1/plane_demand/order_detail", body).map { data ->
                PlaneDemandOrderDetail.fromJson(data).also { if (owner == accountKey()) orderDetailCache[orderNo] = it }
            }
        }
    }

    suspend fun cancelOrder(orderNo: String): RepoResult<Unit> = wrap {
        val body = JSONObject().put("order_no", orderNo)
        // The response payload is discarded, and only success or error reaches the caller.
        api.grass("/v1/plane_demand/order_cancel", body).map { Unit }
    }

    suspend fun applyOrderCancel(orderNo: String): RepoResult<Unit> = wrap {
        val body = JSONObject().put("order_no", orderNo)
        api.grass("/v1/plane_demand/order_cancel_apply", body).map { Unit }
    }

    suspend fun confirmReceipt(orderNo: String): RepoResult<Unit> = wrap {
        val body = JSONObject().put("order_no", orderNo)
        api.grass("/v1/plane_demand/receipt_confirm", body).map { Unit }
    }

    // reasonType and reasonText are sent as given, with no validation here.
    suspend fun extendReceipt(orderNo: String, reasonType: Int, reasonText: String): RepoResult<Unit> = wrap {
        val body = JSONObject()
            .put("order_no", orderNo)
            .put("reason_type", reasonType)
            .put("reason_text", reasonText)
        api.grass("/v1/plane_demand/receipt_extend", body).map { Unit }
    }

    suspend fun refundApply(
        orderNo: String,
        demandNo: String,
        quoteNo: String,
        reason: Int,
        passengers: List<PlaneDemandPassenger>,
        content: String? = null,
    ): RepoResult<String> = wrap {
        val passengerList = JSONArray()
        passengers.forEach { item ->
            passengerList.put(
                JSONObject().apply {
                    // passenger_id is sent only for a positive id, so ids of 0 or below leave the
                    // key out.
                    if (item.id > 0) put("passenger_id", item.id)
                }
                    .put("passenger_type", item.passengerType)
                    .put("name", item.name)
                    .put("cert_type", item.certType)
                    .put("cert_no", item.certNo)
                    .put("ticket_no", item.ticketNo),
            )
        }
        val body = JSONObject()
            .put("order_no", orderNo)
            .put("demand_no", demandNo)
            .put("quote_no", quoteNo)
            .put("refund_reason", reason)
            .put("passenger_list", passengerList)
            .also { if (content != null) it.put("content", content) }
        api.grass("/v1/plane_demand/refund_apply", body).map { data -> data.optString("refund_no") }
    }

    suspend fun refundDetail(refundNo: String): RepoResult<PlaneDemandRefund> = wrap {
        val body = JSONObject().put("refund_no", refundNo)
        api.grass("/v1/plane_demand/refund_detail", body).map { data ->
            PlaneDemandRefund.fromJson(data.optJSONObject("refund") ?: data.optJSONObject("apply") ?: data)
        }
    }

    suspend fun refundConfirmAmount(refundNo: String, action: String): RepoResult<Int> = wrap {
        val body = JSONObject().put("refund_no", refundNo).put("action", action)
        // Returns the user-side status after the action. 0 when absent.
        api.grass("/v1/plane_demand/refund_confirm_amount", body).map { data -> data.optInt("user_status") }
    }

    suspend fun refundReapply(refundNo: String, content: String): RepoResult<Int> = wrap {
        val body = JSONObject().put("refund_no", refundNo).put("content", content)
        api.grass("/v1/plane_demand/refund_reapply", body).map { data -> data.optInt("refund_status") }
    }

    suspend fun refundCancel(refundNo: String): RepoResult<RefundCancelResult> = wrap {
        val body = JSONObject().put("refund_no", refundNo)
        // canceled defaults to false and reason to an empty string when the server omits them.
        api.grass("/v1/plane_demand/refund_cancel", body).map { data ->
            RefundCancelResult(
                canceled = data.optBoolean("canceled"),
                reason = data.optString("reason"),
                refundStatus = data.optInt("refund_status"),
            )
        }
    }

    suspend fun refundRemark(refundNo: String, content: String): RepoResult<Unit> = wrap {
        val body = JSONObject().put("refund_no", refundNo).put("content", content)
        api.grass("/v1/plane_demand/refund_remark", body).map { Unit }
    }

    suspend fun rebookApply(
        orderNo: String,
        passengers: List<RebookApplyPassenger>,
        targetCondition: JSONObject,
    ): RepoResult<String> = wrap {
        val passengerList = JSONArray()
        // passenger_type is added only when the passenger has one.
        passengers.forEach { item ->
            passengerList.put(
                JSONObject()
                    .put("passenger_id", item.passengerId)
                    .also { body -> item.passengerType?.let { body.put("passenger_type", it) } },
            )
        }
        val body = JSONObject()
            .put("order_no", orderNo)
            .put("passenger_list", passengerList)
            .put("target_condition", targetCondition)
        api.grass("/v1/plane_demand/rebook_apply", body).map { data -> data.optString("rebook_no") }
    }

    suspend fun rebookDetail(rebookNo: String): RepoResult<PlaneDemandRebook> = wrap {
        val body = JSONObject().put("rebook_no", rebookNo)
        // Uses the same endpoint as rebookFullDetail but parses only the "apply" object, or the
        // root when it is missing.
        api.grass("/v1/plane_demand/rebook_detail", body).map { data ->
            PlaneDemandRebook.fromJson(data.optJSONObject("apply") ?: data)
        }
    }

    suspend fun rebookFullDetail(rebookNo: String): RepoResult<PlaneDemandRebookFullDetail> {
        // Unlike rebookDetail, this loads locations first when none are cached and parses the
        // whole response.
        ensureFlightTimeLocations()
        return wrap {
            val body = JSONObject().put("rebook_no", rebookNo)
            api.grass("/v1/plane_demand/rebook_detail", body).map { data ->
                PlaneDemandRebookFullDetail.fromJson(data)
            }
        }
    }

    // action defaults to "agree".
    suspend fun rebookConfirm(
        rebookNo: String,
        planNo: String,
        action: String = "agree",
    ): RepoResult<RebookConfirmResult> = wrap {
        val body = JSONObject()
            .put("rebook_no", rebookNo)
            .put("plan_no", planNo)
            .put("action", action)
        api.grass("/v1/plane_demand/rebook_confirm", body).map { data ->
            RebookConfirmResult(
                payOrderNo = data.optString("pay_order_no"),
                payAmount = data.optDouble("pay_amount"),
                status = data.optInt("status"),
            )
        }
    }

    suspend fun rebookOrderList(orderNo: String): RepoResult<List<PlaneDemandRebookOrderOption>> = wrap {
        val body = JSONObject().put("order_no", orderNo)
        // A missing list yields an empty result rather than an error.
        api.grass("/v1/plane_demand/rebook_order_list", body).map { data ->
            data.optJSONArray("list")?.objects()?.map { PlaneDemandRebookOrderOption.fromJson(it) }.orEmpty()
        }
    }

    suspend fun helpList(page: Int = 1, limit: Int = 10, forceRefresh: Boolean = false): RepoResult<PlaneDemandHelpPageResult> {
        ensureDemandCacheOwner()
        val owner = accountKey()
        // Page 1 is served from the cache unless forceRefresh is set.
        if (page == 1 && !forceRefresh) helpListCache?.let { return RepoResult.Success(it) }
        return wrap {
            val body = JSONObject().put("page", page).put("limit", limit)
            api.grass("/v1/plane_demand/help/list", body).map { data ->
                PlaneDemandHelpPageResult(
                    helps = data.optJSONArray("list")?.objects()?.map { PlaneDemandHelp.fromJson(it) }.orEmpty(),
                    page = data.optInt("page", page).coerceAtLeast(1),
                    limit = data.optInt("limit", limit).coerceAtLeast(1),
                    hasMore = data.optBoolean("has_more", false),
                )
            }
        }.also { result ->
            if (result is RepoResult.Success && owner == accountKey() && (page == 1 || helpListCache != null)) {
                // Later pages are appended to the cached list, skipping helps already present.
                helpListCache = if (page == 1) {
                    result.data
                } else {
                    val existing = helpListCache?.helps.orEmpty()
                    // seen.add returns false for ids already present, so existing ids {1,2} and
                    // incoming {2,3} append only 3. Duplicates within the incoming page are also
                    // dropped. Paging fields come from the newest page.
                    val seen = existing.mapTo(mutableSetOf()) { it.id }
                    result.data.copy(helps = existing + result.data.helps.filter { seen.add(it.id) })
                }
            }
        }
    }

    suspend fun helpOpen(
        merchantId: Long = 0L,
        demandNo: String = "",
        quoteNo: String = "",
        orderNo: String = "",
    ): RepoResult<PlaneDemandHelp> = wrap {
        // Every field is sent even when left at its default of 0 or an empty string.
        val body = JSONObject()
            .put("merchant_id", merchantId)
            .put("demand_no", demandNo)
            .put("quote_no", quoteNo)
            .put("order_no", orderNo)
        api.grass("/v1/plane_demand/help/preview", body).map { data ->
            PlaneDemandHelp.fromJson(data)
        }
    }

    suspend fun helpSendFirst(
        merchantId: Long,
        demandNo: String,
        quoteNo: String,
        orderNo: String,
        clientMessageId: String,
        text: String,
    ): RepoResult<PlaneDemandHelpFirstMessage> = wrap {
        val body = JSONObject()
            .put("merchant_id", merchantId)
            .put("demand_no", demandNo)
            .put("quote_no", quoteNo)
            .put("order_no", orderNo)
            .put("client_message_id", clientMessageId)
            .put("text", text)
        api.grass("/v1/plane_demand/help/send_first", body).map { data ->
            val help = data.optJSONObject("help")?.let(PlaneDemandHelp::fromJson) ?: PlaneDemandHelp()
            // Without a server record, a local record is built from the sent text and client
            // message id, with source 2 and ids taken from the help.
            val record = data.optJSONObject("record")?.let(PlaneDemandHelpRecord::fromJson)
                ?: PlaneDemandHelpRecord(
                    clientMessageId = clientMessageId,
                    helpId = help.id,
                    userId = help.userId,
                    merchantId = help.merchantId,
                    source = 2,
                    text = text,
                )
            // Clears the help list so the next helpList call fetches it again. This happens
            // without an account-owner check.
            helpListCache = null
            PlaneDemandHelpFirstMessage(help, record)
        }
    }

    suspend fun helpDetail(
        helpId: Long,
        limit: Int = 50,
        beforeId: Long = 0L,
        afterId: Long = 0L,
    ): RepoResult<PlaneDemandHelpDetail> = wrap {
        // page is always 1. beforeId and afterId select records around a known id, and 0 means
        // unset.
        val body = JSONObject()
            .put("help_id", helpId)
            .put("page", 1)
            .put("limit", limit)
            .put("before_id", beforeId)
            .put("after_id", afterId)
        api.grass("/v1/plane_demand/help/detail", body).map { data ->
            PlaneDemandHelpDetail(
                help = data.optJSONObject("help")?.let(PlaneDemandHelp::fromJson) ?: PlaneDemandHelp(id = helpId),
                records = data.optJSONArray("records")?.objects()?.map { PlaneDemandHelpRecord.fromJson(it) }.orEmpty(),
                hasMore = data.optBoolean("has_more", false),
            )
        }
    }

    suspend fun helpRead(helpId: Long, lastReadRecordId: Long): RepoResult<Int> = wrap {
        val body = JSONObject()
            .put("help_id", helpId)
            .put("last_read_record_id", lastReadRecordId)
        api.grass("/v1/plane_demand/help/read", body).map { data ->
            val unread = data.optInt("unread_count", 0)
            helpListCache = helpListCache?.let { cache ->
                cache.copy(helps = cache.helps.map { if (it.id == helpId) it.copy(userUnreadCount = unread) else it })
            }
            unread
        }
    }

    /** Drops account-bound caches when the current account changes. */
    @Synchronized
    private fun ensureDemandCacheOwner() {
        val current = accountKey()
        if (current == demandCacheOwner) return
        demandCacheOwner = current
        demandListCache = null
        helpListCache = null
        orderDetailCache.clear()
    }

    private suspend fun ensureFlightTimeLocations() {
        // The refresh result is ignored. Callers only need the best available list before parsing.
        if (cachedLocations().isEmpty()) refreshLocations()
    }
}
