/*
 * Wraps the server's JSON endpoints for contacts, passengers, reimbursement vouchers, invoices,
 * trips, station messages, app version and feedback, and turns each reply or thrown exception into
 * a CommonResult. Contacts, passengers, vouchers and trips are also kept in StateFlows that serve
 * as read caches. List reads return the cached value unless forced. Save and delete calls patch
 * the cached list only after a successful reply. Each cached read and each mutation first calls
 * ensureCacheOwner, which clears every cache when accountKey starts returning a different value,
 * so lists loaded for one account are dropped once the key changes.
 */
package com.renrira.grass.data.common

import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.ApiResult
import com.renrira.grass.core.network.objects
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.ContactInfo
import com.renrira.grass.domain.common.InvoiceInfo
import com.renrira.grass.domain.common.InvoicePassengerInfo
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.common.TripInfo
import com.renrira.grass.domain.common.TripQuery
import com.renrira.grass.domain.common.VoucherInfo
import com.renrira.grass.domain.user.StationMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * accountKey is read once at construction and again on every ensureCacheOwner call; only equality
 * between its results matters here.
 */
class CommonRepository(
    private val api: ApiClient,
    private val accountKey: () -> String = { "" }
) {
    // A null value means nothing has been loaded for the current owner, which differs from an
    // empty list the server actually returned; the same holds for the other three flows.
    private val mutableContacts = MutableStateFlow<List<ContactInfo>?>(null)
    private val mutablePassengers = MutableStateFlow<List<PassengerInfo>?>(null)
    private val mutableVouchers = MutableStateFlow<List<VoucherInfo>?>(null)
    private val mutableTrips = MutableStateFlow<List<TripInfo>?>(null)
    // Holds the key the current cache contents belong to; ensureCacheOwner compares against it and
    // replaces it.
    private var cacheOwner = accountKey()
    // Read-only views for observers; after an account switch they emit null until the next
    // successful load.
    val contactsState: StateFlow<List<ContactInfo>?> = mutableContacts.asStateFlow()
    val passengersState: StateFlow<List<PassengerInfo>?> = mutablePassengers.asStateFlow()
    val vouchersState: StateFlow<List<VoucherInfo>?> = mutableVouchers.asStateFlow()
    val tripsState: StateFlow<List<TripInfo>?> = mutableTrips.asStateFlow()

    // Lets callers run the ownership check on demand, so observers see the flows cleared before
    // any new fetch.
    fun syncAccount() = ensureCacheOwner()

    // The version string is sent under both version and version_name, along with fixed app
    // identifiers; absent reply fields become 0 or empty strings through the opt getters.
    suspend fun appVersion(version: String, buildNumber: Long) = try {
        map(api.grass("/v1/app/version", JSONObject().put("app_name", "grass_android").put("app_id", "com.renrira.grass").put("platform", "android").put("channel", "official").put("version", version).put("version_name", version).put("build_number", buildNumber))) {
            AppVersionInfo(it.optInt("force"), it.optString("action"), it.optString("latest_version"), it.optLong("latest_build"), it.optLong("minimum_supported_build"), it.optString("update_url"), it.optString("release_notes"), it.optString("policy_revision"))
        }
    } catch (error: Throwable) {
        // Any throwable from the request or from the parsing block becomes an Error carrying its
        // message, or a fixed fallback text when the message is null; every other method here
        // follows the same pattern.
        CommonResult.Error(error.message ?: "请求失败")
    }

    // If the reply omits page or limit, the requested values are echoed back; a missing has_more
    // reads as false, which ends paging.
    suspend fun stationMessages(page: Int = 1, limit: Int = 20) = try {
        map(api.grass("/v1/station_message/list", JSONObject().put("page", page).put("limit", limit))) {
            StationMessagePageResult(
                it.optJSONArray("list")?.objects().orEmpty().map(StationMessage::fromJson),
                it.optInt("page", page),
                it.optInt("limit", limit),
                it.optBoolean("has_more", false)
            )
        }
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    // For example, the first call with a null cache goes to the network, and a second call returns
    // the same list without a request. forceRefresh always sends a request. A failed request
    // leaves the cache untouched, so observers keep the previous list.
    suspend fun contacts(forceRefresh: Boolean = false): CommonResult<List<ContactInfo>> {
        ensureCacheOwner()
        if (!forceRefresh) mutableContacts.value?.let { return CommonResult.Success(it) }
        val result = try {
            mapList(api.grass("/v1/contacts/list"), "list", ContactInfo::fromJson)
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) mutableContacts.value = result.data
        return result
    }

    // Neither cached nor checked against the owner key, so it always makes a request.
    suspend fun defaultContact() = try {
        map(api.grass("/v1/contacts/get_default"), ContactInfo::fromJson)
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun saveContact(contact: ContactInfo): CommonResult<ContactInfo> {
        val result = try {
            // Runs before the request so that a cache left by a previous account is cleared, and
            // then stays null instead of being patched.
            ensureCacheOwner()
            map(api.grass("/v1/contacts/save", contact.toJson()), ContactInfo::fromJson)
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) {
            // The cache is patched only when a list is already loaded; a null cache stays null and
            // the next contacts() call fetches the full list. For example, with a cached
            // [A(default), B], saving a new default C yields [A(non-default), B, C].
            mutableContacts.value = mutableContacts.value?.let { cached ->
                val item = result.data
                // The server keeps one default, so a new default clears it on the others.
                val contacts = if (item.defaultContacts) cached.map { it.copy(defaultContacts = false) } else cached
                // Entries are matched by id: a new id is appended at the end, and a known id is
                // replaced in place, keeping its position.
                val index = contacts.indexOfFirst { it.id == item.id }
                if (index < 0) contacts + item else contacts.toMutableList().also { it[index] = item }
            }
        }
        return result
    }

    suspend fun deleteContact(contact: ContactInfo): CommonResult<Unit> {
        val result = try {
            ensureCacheOwner()
            map(api.grass("/v1/contacts/del", contact.toJson())) {}
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        // Removes the entry by id only after the server accepts the delete; a cache that is not
        // loaded stays null.
        if (result is CommonResult.Success) mutableContacts.value = mutableContacts.value?.filterNot { it.id == contact.id }
        return result
    }

    suspend fun passengers(forceRefresh: Boolean = false): CommonResult<List<PassengerInfo>> {
        ensureCacheOwner()
        if (!forceRefresh) mutablePassengers.value?.let { return CommonResult.Success(it) }
        val result = try {
            // Unlike the other lists, passengers are read under the passengerListInfo key.
            mapList(api.grass("/v1/passenger/list"), "passengerListInfo", PassengerInfo::fromJson)
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) mutablePassengers.value = result.data
        return result
    }

    suspend fun savePassenger(passenger: PassengerInfo, insert: Boolean): CommonResult<PassengerInfo> {
        val result = try {
            ensureCacheOwner()
            // The insert flag only chooses the endpoint; the request body is the same passenger
            // JSON either way.
            map(api.grass(if (insert) "/v1/passenger/insert" else "/v1/passenger/save", passenger.toJson())) { response ->
                // Fields missing from the response fall back to the submitted passenger
                val parsed = PassengerInfo.fromJson(response)
                parsed.copy(
                    id = parsed.id.takeIf { it > 0 } ?: passenger.id,
                    name = parsed.name.ifBlank { passenger.name },
                    surName = parsed.surName.ifBlank { passenger.surName },
                    givenNames = parsed.givenNames.ifBlank { passenger.givenNames },
                    birthday = parsed.birthday.ifBlank { passenger.birthday },
                    sex = parsed.sex.takeIf { it != 0 } ?: passenger.sex,
                    phone = parsed.phone.ifBlank { passenger.phone },
                    email = parsed.email.ifBlank { passenger.email },
                    identifications = parsed.identifications.ifEmpty { passenger.identifications }
                )
            }
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) {
            mutablePassengers.value = mutablePassengers.value?.let { passengers ->
                val item = result.data
                // Same id-based upsert as for contacts, without any default-flag handling.
                val index = passengers.indexOfFirst { it.id == item.id }
                if (index < 0) passengers + item else passengers.toMutableList().also { it[index] = item }
            }
        }
        return result
    }

    suspend fun deletePassenger(id: Int): CommonResult<Unit> {
        val result = try {
            ensureCacheOwner()
            // Only the id is sent, and the cache is filtered by that same id.
            map(api.grass("/v1/passenger/del", JSONObject().put("id", id))) {}
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) mutablePassengers.value = mutablePassengers.value?.filterNot { it.id == id }
        return result
    }

    suspend fun vouchers(forceRefresh: Boolean = false): CommonResult<List<VoucherInfo>> {
        ensureCacheOwner()
        // Same cache-or-fetch rules as contacts, including the forceRefresh bypass.
        if (!forceRefresh) mutableVouchers.value?.let { return CommonResult.Success(it) }
        val result = try {
            mapList(api.grass("/v1/reimbursementVoucher/list"), "list", VoucherInfo::fromJson)
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) mutableVouchers.value = result.data
        return result
    }

    suspend fun saveVoucher(voucher: VoucherInfo): CommonResult<VoucherInfo> {
        val result = try {
            ensureCacheOwner()
            map(api.grass("/v1/reimbursementVoucher/save", voucher.toJson()), VoucherInfo::fromJson)
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) {
            mutableVouchers.value = mutableVouchers.value?.let { vouchers ->
                val item = result.data
                // Id-based upsert into an already loaded voucher cache; a null cache stays null.
                val index = vouchers.indexOfFirst { it.id == item.id }
                if (index < 0) vouchers + item else vouchers.toMutableList().also { it[index] = item }
            }
        }
        return result
    }

    suspend fun deleteVoucher(voucher: VoucherInfo): CommonResult<Unit> {
        val result = try {
            ensureCacheOwner()
            // The whole voucher JSON is sent, but the cache entry is removed by id alone.
            map(api.grass("/v1/reimbursementVoucher/del", voucher.toJson())) {}
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) mutableVouchers.value = mutableVouchers.value?.filterNot { it.id == voucher.id }
        return result
    }

    suspend fun canInvoices(page: Int, state: Int) = try {
        // The limit is fixed at 200 whatever the caller wants. Date groups are flattened and each
        // item gets its group's date. For example, groups holding 2 and 1 items yield 3 items, the
        // first two tagged with the first date. A group without a list contributes nothing.
        map(api.grass("/v1/invoice/canInvoice", JSONObject().put("page", page).put("limit", 200).put("state", state))) { response ->
            response.optJSONArray("list_date")?.objects().orEmpty().flatMap { group ->
                val date = group.optString("date")
                group.optJSONArray("list")?.objects().orEmpty().map {
                    CanInvoiceInfo.fromJson(it).copy(groupDate = date)
                }
            }
        }
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun invoices(page: Int) = try {
        // Not cached; each call requests the given page with the same fixed limit of 200.
        mapList(api.grass("/v1/invoice/hasApplyList", JSONObject().put("page", page).put("limit", 200)), "list", InvoiceInfo::fromJson)
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun invoiceDetail(id: Long) = try {
        // The detail comes back as a list of InvoiceInfo records under the list key.
        mapList(api.grass("/v1/invoice/hasApplyDetail", JSONObject().put("id", id)), "list", InvoiceInfo::fromJson)
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun invoiceAvailablePassengers(canInvoice: CanInvoiceInfo): CommonResult<List<InvoicePassengerInfo>> = try {
        // Only source 1 with a non-blank order number is looked up; any other entry succeeds at
        // once with an empty list, with no request made.
        if (canInvoice.source != 1 || canInvoice.orderNo.isBlank()) {
            CommonResult.Success(emptyList())
        } else {
            when (val order = api.grass(
                "/v1/plane_domestic/byOrderNo",
                JSONObject().put("order_no", canInvoice.orderNo)
            )) {
                is ApiResult.Error -> CommonResult.Error(order.message)
                is ApiResult.Success -> {
                    // A missing passenger_ticket array gives an empty passenger list, so the
                    // result is also empty.
                    val allPassengers = order.data.optJSONArray("passenger_ticket")
                        ?.objects()
                        .orEmpty()
                        .map(InvoicePassengerInfo::fromJson)
                    // An error from either the order lookup or the invoice detail is returned as
                    // is. Otherwise passengers whose id appears among the ids that
                    // invoiceSplitPassengerId yields are removed. For example, tickets 11, 12 and
                    // 13 with a split yielding 12 leave 11 and 13.
                    when (val existing = invoiceDetail(canInvoice.id)) {
                        is CommonResult.Error -> existing
                        is CommonResult.Success -> {
                            val invoiced = existing.data
                                .mapNotNull { invoiceSplitPassengerId(it.split) }
                                .toSet()
                            CommonResult.Success(allPassengers.filterNot { it.id in invoiced })
                        }
                    }
                }
            }
        }
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun applyInvoice(
        canInvoiceIds: List<Long>,
        invoiceHeadId: Long,
        email: String,
        ps: List<Int> = emptyList(),
        isSplit: Boolean = false,
        splitInvoiceHeads: Map<Long, Long> = emptyMap()
    ) = try {
        map(api.grass("/v1/invoice/apply", JSONObject()
            .put("can_invoice_id", JSONArray().also { values -> canInvoiceIds.forEach(values::put) })
            .put("invoice_head_id", invoiceHeadId)
            .put("email", email)
            .put("ps", JSONArray().also { values -> ps.forEach(values::put) })
            .put("is_split", isSplit)
            .put("split_plane_ticket", JSONArray().also { values ->
                splitInvoiceHeads.toSortedMap().forEach { (passengerId, headId) ->
                    values.put(JSONObject().put("invoice_head_id", headId).put("passenger_id", passengerId))
                }
            }))) { InvoiceInfo.fromJson(it) }
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    suspend fun trips(page: Int, limit: Int = 10, query: TripQuery = TripQuery(), forceRefresh: Boolean = false): CommonResult<TripPageResult> {
        ensureCacheOwner()
        // Only page 1 is served from cache, and only when the query equals the last cached one.
        // Because later pages overwrite tripPageCache with the merged list, a cache hit returns
        // every trip loaded so far, with the last page's paging fields.
        if (page == 1 && !forceRefresh && tripCacheQuery == query) tripPageCache?.let { return CommonResult.Success(it) }
        val result = try {
            map(api.grass("/v1/trip/list", JSONObject()
                .put("page", page)
                .put("limit", limit)
                .put("state", query.state)
                .put("trip_category", query.tripCategory)
                .put("trip_category_list", JSONArray().also { values ->
                    query.tripCategoryList.forEach { values.put(it.toInt()) }
                })
                .put("time_start", query.timeStart)
                .put("time_end", query.timeEnd))) {
                val items = it.optJSONArray("trip_infos")?.objects().orEmpty().map(TripInfo::fromJson)
                // page and limit are clamped to at least 1, so a reply of page 0 reads as page 1.
                TripPageResult(items, it.optInt("page", page).coerceAtLeast(1), it.optInt("limit", limit).coerceAtLeast(1), it.optBoolean("has_more", false))
            }
        } catch (error: Throwable) {
            CommonResult.Error(error.message ?: "请求失败")
        }
        if (result is CommonResult.Success) {
            // Page 1 replaces both the flow and the cache and records the query that produced
            // them.
            if (page == 1) {
                tripCacheQuery = query
                tripPageCache = result.data
                mutableTrips.value = result.data.trips
            } else {
                // Later pages do not compare against tripCacheQuery; they are merged through
                // mergeTrips into whatever the flow holds, so page 1 of a query must be loaded
                // before its later pages.
                val merged = mergeTrips(mutableTrips.value.orEmpty(), result.data.trips)
                mutableTrips.value = merged
                tripPageCache = result.data.copy(trips = merged)
            }
        }
        return result
    }

    suspend fun feedback(contact: String, content: String) = try {
        // The reply body is ignored, and success carries Unit.
        map(api.grass("/v1/feedback", JSONObject().put("contact", contact).put("content", content))) {}
    } catch (error: Throwable) {
        CommonResult.Error(error.message ?: "请求失败")
    }

    // Plain fields rather than flows: the query of the last successful page-1 load and the page
    // result shown for it. ensureCacheOwner resets both.
    private var tripCacheQuery: TripQuery? = null
    private var tripPageCache: TripPageResult? = null

    // Synchronized so that two threads seeing a new key cannot interleave the reset; when the key
    // is unchanged it returns right after one comparison.
    @Synchronized
    private fun ensureCacheOwner() {
        val owner = accountKey()
        if (owner == cacheOwner) return
        cacheOwner = owner
        // The flows are set to null rather than emptied, so collectors see "not loaded" and the
        // next reads fetch fresh data.
        mutableContacts.value = null
        mutablePassengers.value = null
        mutableVouchers.value = null
        mutableTrips.value = null
        tripCacheQuery = null
        tripPageCache = null
    }
}
