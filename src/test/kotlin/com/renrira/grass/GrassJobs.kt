package com.renrira.grass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.common.AuthRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubBackend
import stubs.quote
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.time.LocalDate

/**
 * The ground of every job's test: the stub backend on a free port with the app pointed at it, and
 * the device online. Wrap the compose rule in it (RuleChain.outerRule(stub).around(compose)), so
 * the backend runs before MainActivity starts.
 */
class StubBackendRule : ExternalResource() {
    lateinit var backend: StubBackend

    override fun before() {
        backend = StubBackend()
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, backend.start())
        setOnline(true)
    }

    override fun after() {
        backend.shutdown()
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
    }

    /** Logs [phone] in through the app's own repository (code from the stub), as the login page does. */
    fun signIn(phone: String = "13800138000") {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val auth = AuthRepository(ApiClient(context))
        val token = runBlocking {
            auth.phoneCode(phone)
            (auth.loginByPhone(phone, backend.lastCode(phone)) as CommonResult.Success).data.accessToken
        }
        SessionStore(context).apply {
            this.token = token
            this.phone = phone
        }
    }
}

/**
 * MainActivity's compose rule, with effects resumed on the main thread as in the app (the rule's
 * default resumes them on whichever thread finished their I/O).
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Puts the device's active network on or off line, as GrassNetworkState reads it. */
fun setOnline(online: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Waits until [text] shows (the app loads from the stub on background threads). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Accepts the privacy consent gate shown at first start. */
fun AndroidComposeTestRule<*, *>.acceptPrivacy() {
    waitForText("同意并接受")
    onNodeWithText("同意并接受").performClick()
    waitForIdle()
}

/** Draws what MainActivity shows into a PNG (needs @GraphicsMode(NATIVE) on the test). */
fun AndroidComposeTestRule<*, *>.screenshot(path: String) {
    waitForIdle()
    lateinit var bitmap: Bitmap
    runOnUiThread {
        val decor = activity.window.decorView
        bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
    }
    File(path).parentFile?.mkdirs()
    FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Waits for the page's toast and checks it is [text] (it shows once a request's answer resumes on
 * the main thread, which waitForIdle runs), then clears it so the next one can show.
 */
fun AndroidComposeTestRule<*, *>.expectToast(text: String, timeoutMillis: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (GrassToast.message.value == null && System.currentTimeMillis() < end) waitForIdle()
    assertEquals(text, GrassToast.message.value?.text)
    waitForText(text)
    GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
    waitForIdle()
}

/** Lets a closed sheet go: its removal is queued on the main looper and blocks taps until it runs. */
fun AndroidComposeTestRule<*, *>.settleSheets(millis: Long = 1000) {
    waitForIdle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    waitForIdle()
}

/**
 * Clears what an earlier test in the same JVM may have left in the app's process-wide objects: a
 * toast whose activity went before it timed out (it would drop every later toast), bottom sheets
 * still open (they leave after a short delay on the main looper) and the offline overlay.
 */
fun clearAppLeftovers() {
    com.renrira.grass.core.design.GrassBottomSheetManager.dismissAll()
    com.renrira.grass.core.design.GrassToast.message.value?.let { com.renrira.grass.core.design.GrassToast.dismiss(it.id) }
    com.renrira.grass.core.network.GrassNetworkState.dismissOffline()
}

/**
 * An unpaid plane-demand order of the signed-in user, made through the app's repository: a demand
 * from [dep] to [arr] (city code to name), the stub merchant's quote, a buy. Returns the order_no.
 */
fun StubBackendRule.placeOrder(dep: Pair<String, String>, arr: Pair<String, String>, international: Boolean = false): String {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val repo = PlaneDemandRepository(ApiClient(context), context)
    return runBlocking {
        val demand = JSONObject().put("dep_city_code", dep.first).put("dep_city_name", dep.second).put("arr_city_code", arr.first)
            .put("arr_city_name", arr.second).put("depart_date", LocalDate.now().plusDays(10).toString()).put("adult_count", 1)
            .put("is_international", if (international) 1 else 0)
        val demandNo = (repo.publish(demand) as RepoResult.Success).data
        val passenger = JSONObject().put("passenger_type", "ADULT").put("chinese_name", "张三").put("cert_type", 1).put("cert_no", "110101199001011234")
        val buy = JSONObject().put("demand_no", demandNo).put("quote_no", backend.quote(demandNo)).put("contact_name", "张三")
            .put("contact_phone", "13800138000").put("passenger_list", JSONArray().put(passenger))
        (repo.buy(buy) as RepoResult.Success).data.orderNo
    }
}

/**
 * Waits until [condition] holds, moving the main looper's clock on meanwhile, so delays posted to
 * the main thread (pull-to-refresh holds, the pages' own delays) run as they would in the app.
 */
fun AndroidComposeTestRule<*, *>.waitAdvancing(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/** [waitForText] for pages whose work waits on main-thread delays (see [waitAdvancing]). */
fun AndroidComposeTestRule<*, *>.waitShown(text: String, timeoutMillis: Long = 10_000) =
    waitAdvancing(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
