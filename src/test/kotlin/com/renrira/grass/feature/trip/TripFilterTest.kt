/*
 * Checks how the trip filter becomes a query and how trip pages are requested. The first test
 * fixes "now" in Asia/Shanghai, maps selection indexes to a state, a category list and an
 * epoch-second time range, and compares the whole query. The second test runs refresh and
 * load-more against a mock server and checks that both pages carry the filter. It then checks that
 * a refresh made while a load-more is showing only sets the pending flag and sends nothing.
 */
package com.renrira.grass.feature.trip

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.TripQuery
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class TripFilterTest {
    private val server = MockWebServer()

    @After
    fun stop() {
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    @Test
    fun selectionGivesEpochSecondRangesStatesAndCategories() {
        // Fixed "now" so the expected epoch seconds stay the same from run to run.
        val now = ZonedDateTime.of(2026, 5, 10, 12, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
        // "一年内": a year back to an hour ahead
        assertEquals(TripQuery(0, 0, emptyList(), 1746849600, 1778389200), TripFilterSelection().toQuery(now))
        // "2024" (two years back), "未出行", "国内机票": the whole calendar year, domestic tickets and demand orders
        assertEquals(TripQuery(3, 0, listOf(1, 5), 1704038400, 1735660800), TripFilterSelection(2, 3, 1).toQuery(now))
        // "更早以前", "国际机票": twenty years back up to the start of 2023
        assertEquals(TripQuery(0, 0, listOf(2, 6), 1147233600, 1672502400), TripFilterSelection(4, 0, 2).toQuery(now))
    }

    /**
     * Runs on the real clock and the system zone, so the expected range is computed from
     * LocalDate.now() and ZoneId.systemDefault().
     */
    @Test
    fun pagesCarryTheFilterAndAReloadWaitsForLoadMore() = runBlocking {
        server.start()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        val context: Context = ApplicationProvider.getApplicationContext()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val repo = CommonRepository(ApiClient(context))
        // Queues two empty pages, both with has_more true, for the refresh and the load-more that
        // follow.
        repeat(2) { page ->
            val data = JSONObject().put("trip_infos", org.json.JSONArray()).put("page", page + 1).put("limit", 10).put("has_more", true)
            server.enqueue(MockResponse().setBody(JSONObject().put("code", 200).put("data", data).toString()))
        }
        val loadingMore = mutableStateOf(false)
        val pending = mutableStateOf(false)
        val loadingFirst = mutableStateOf(false)
        val failed = mutableStateOf(false)
        // Time index 1 is last year, state index 2 is state 2, and category index 2 is the list
        // [2,6] with trip_category 0.
        val filter = mutableStateOf(TripFilterSelection(1, 2, 2))
        val page = mutableIntStateOf(1)
        val hasMore = mutableStateOf(true)

        refresh(repo, 10, loadingMore, pending, loadingFirst, failed, filter, page, hasMore)
        loadMoreTrips(repo, 10, hasMore, loadingFirst, failed, page, filter)
        // Time index 1 covers all of last year, from the start of January 1 to the start of the
        // next January 1.
        val year = LocalDate.now().year - 1
        val start = LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val end = LocalDate.of(year + 1, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        listOf(1, 2).forEach { expected ->
            val request = server.takeRequest()
            assertEquals("/grass-trip/v1/trip/list", request.path)
            val body = JSONObject(request.body.readUtf8())
            assertEquals(expected, body.getInt("page"))
            assertEquals(10, body.getInt("limit"))
            assertEquals(2, body.getInt("state"))
            assertEquals(0, body.getInt("trip_category"))
            assertEquals("[2,6]", body.getJSONArray("trip_category_list").toString())
            assertEquals(start, body.getLong("time_start"))
            assertEquals(end, body.getLong("time_end"))
        }
        // The load-more moved the page to 2.
        assertEquals(2, page.intValue)

        // a reload while a load-more shows is only recorded
        loadingMore.value = true
        refresh(repo, 10, loadingMore, pending, loadingFirst, failed, filter, page, hasMore)
        assertTrue(pending.value)
        // The count is still 2, so the pending refresh sent no request.
        assertEquals(2, server.requestCount)
    }
}
