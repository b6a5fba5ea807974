/*
 * Tests the publish form's submit routine against a mock backend, so that each test sees what the
 * user would see and what reaches the server. The routine reads the form from the same mutable
 * state holders the publish page uses. The submit helper queues a success answer, runs the
 * routine, and returns the toast shown together with the JSON body received. Rule violations must
 * produce a toast and no request. A logged-out session must open the login sheet instead. A valid
 * form must send a body whose fields depend on the mode, and then replace the form with the detail
 * page.
 */
package com.renrira.grass.feature.planeDemand

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.design.GrassBottomSheetManager
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.feature.login.LoginSheetLauncher
import com.renrira.grass.feature.planeDemand.publish.submitPlaneDemand
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SubmitPlaneDemandTest {
    /**
     * Every backend call made by the routine lands here, because start() points the backend
     * property at its URL.
     */
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repo: PlaneDemandRepository
    private lateinit var nav: NavHostController
    /**
     * Its token decides whether submit takes the logged-in path or opens the login sheet.
     */
    private val session = SessionStore(context)
    /**
     * Shanghai and Pudong share the city code SHA. Only Pudong has the last flag set, and only
     * Pudong's airport code appears in the body sent.
     */
    private val shanghai = DemandLocation("上海", "SHA", "上海", "SHA", false, false)
    private val pudong = DemandLocation("浦东国际机场", "PVG", "上海", "SHA", false, true)
    private val tokyo = DemandLocation("东京", "TYO", "东京", "TYO", true, false)

    // the form as the publish page holds it
    private val adult = mutableIntStateOf(1)
    private val child = mutableIntStateOf(0)
    private val infant = mutableIntStateOf(0)
    private val dep = mutableStateOf(shanghai)
    private val arr = mutableStateOf(tokyo)
    private val specified = mutableStateOf(false)
    private val depTime = mutableStateOf("10:05")
    private val arrTime = mutableStateOf("14:30")
    private val flightNo = mutableStateOf("")
    private val airline = mutableStateOf("")
    private val timeStart = mutableStateOf("08:00")
    private val timeEnd = mutableStateOf("12:00")
    private val date = mutableStateOf("2030-06-01")
    private val cabin = mutableIntStateOf(1)

    @Before
    fun start() {
        server.start()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        session.token = "t1"
        repo = PlaneDemandRepository(ApiClient(context), context)
        nav = NavHostController(context).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph("planeDemand/publish") {
                composable("planeDemand/publish") {}
                composable("planeDemand/detail/{demandNo}") {}
            }
        }
    }

    @After
    fun stop() {
        clearToast()
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    private fun clearToast() = GrassToast.message.value?.let { GrassToast.dismiss(it.id) }

    /** Submits the form; returns the toast shown and the body sent (null when nothing was sent). */
    private fun submit(): Pair<String?, JSONObject?> = runBlocking {
        // Clears any earlier toast, so the returned text belongs to this submit only.
        clearToast()
        // Queues the success answer, whose demand_no "D1" the success path navigates to.
        server.enqueue(MockResponse().setBody("""{"code":200,"data":{"demand_no":"D1"}}"""))
        submitPlaneDemand(
            session, LoginSheetLauncher(nav, session, AuthRepository(ApiClient(context))), repo, nav,
            adult, infant, child, dep, arr, specified, depTime, arrTime, flightNo, airline, timeStart, timeEnd,
            date, cabin, mutableStateOf(true), mutableStateOf(false), mutableStateOf(false), mutableStateOf(true),
        )
        // Waits only 200 ms for a request. A null body therefore means the routine returned
        // without sending anything, which is how rejected cases are detected.
        val body = server.takeRequest(200, TimeUnit.MILLISECONDS)?.body?.readUtf8()?.let(::JSONObject)
        GrassToast.message.value?.text to body
    }

    /**
     * Breaks one rule, expects that rule's message with no request, and then restores the valid
     * form so the next case trips only its own rule.
     */
    private fun rejected(message: String, change: () -> Unit, undo: () -> Unit) {
        change()
        assertEquals(message to null, submit())
        undo()
    }

    @Test
    fun invalidFormsShowTheirMessageAndSendNothing() {
        rejected("至少需要1名成人乘机人", { adult.intValue = 0 }, { adult.intValue = 1 })
        rejected("每名成人最多携带1名婴儿", { infant.intValue = 2 }, { infant.intValue = 0 })
        // 5 + 3 + 2 = 10 passengers goes over 9. With 2 infants for 5 adults, the infant rule
        // still holds, so only the cap is hit.
        rejected("单个需求最多支持9名乘机人", { adult.intValue = 5; child.intValue = 3; infant.intValue = 2 }, { adult.intValue = 1; child.intValue = 0; infant.intValue = 0 })
        rejected("请选择出发地和目的地", { arr.value = DemandLocation("", "", "", "", false, false) }, { arr.value = tokyo })
        // Pudong has the same city code as the Shanghai departure, so the two count as the same
        // place.
        rejected("出发地和目的地不能相同", { arr.value = pudong }, { arr.value = tokyo })
        // A window that starts where it ends, 12:00 to 12:00, is rejected.
        rejected("请选择正确的出发时间范围", { timeStart.value = "12:00" }, { timeStart.value = "08:00" })
        // A flight number with no airline leaves the specified-flight details incomplete.
        rejected("请完整填写指定航班信息", { specified.value = true; flightNo.value = "MU5411" }, { specified.value = false })
        // logged out: the login sheet opens instead, and nothing is sent
        session.token = ""
        // With an empty token there is neither a toast nor a body, and one bottom sheet opens
        // instead.
        assertEquals(null to null, submit())
        assertEquals(1, GrassBottomSheetManager.sheets.value.size)
        GrassBottomSheetManager.dismissAll()
        // Lets queued main-looper work from dismissing the sheet run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun requestCarriesTheFormAndOneTimeMode() {
        // Departing from Pudong puts PVG in dep_airport_code. Tokyo's cleared flag leaves
        // arr_airport_code out of the body.
        dep.value = pudong
        adult.intValue = 2
        child.intValue = 1
        infant.intValue = 1
        cabin.intValue = 2
        val (_, window) = submit()
        val expected = mapOf(
            "dep_city_code" to "SHA", "dep_airport_code" to "PVG", "arr_city_code" to "TYO", "depart_date" to "2030-06-01",
            "adult_count" to 2, "child_count" to 1, "infant_count" to 1, "cabin_type" to 2, "is_international" to 1,
            "specified_flight" to 0, "time_start" to "08:00", "time_end" to "12:00", "max_transfer_count" to 99,
            "max_stop_count" to 0, "need_itinerary" to 1,
        )
        expected.forEach { (key, value) -> assertEquals(key, value, window!!.get(key)) }
        assertFalse(window!!.has("arr_airport_code") || window.has("specified_dep_time"))
        // After success the current entry is the detail route with the returned number. No
        // previous entry means the publish page was taken off the back stack.
        assertEquals("D1", nav.currentBackStackEntry?.arguments?.getString("demandNo"))
        assertNull(nav.previousBackStackEntry)

        // In specified-flight mode the body carries depTime, arrTime, the flight number and the
        // airline, and drops time_start and time_end.
        specified.value = true
        flightNo.value = "MU5411"
        airline.value = "东方航空"
        val (_, flight) = submit()
        listOf("specified_flight" to 1, "specified_dep_time" to "10:05", "specified_arr_time" to "14:30", "specified_flight_no" to "MU5411", "specified_airline" to "东方航空")
            .forEach { (key, value) -> assertEquals(key, value, flight!!.get(key)) }
        assertFalse(flight!!.has("time_start") || flight.has("time_end"))
    }
}
