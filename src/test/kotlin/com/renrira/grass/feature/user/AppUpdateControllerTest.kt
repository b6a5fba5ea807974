/*
 * Tests how an update check handles each kind of answer from the backend. The backend is a local
 * MockWebServer, and every reply it gives wraps the current answer string. start points the
 * backend property at that server and marks the active network as having internet before any check
 * runs. Each checked call builds a new controller and waits for its check to finish, so the only
 * thing passed between calls is what the controller keeps in preferences.
 */
package com.renrira.grass.feature.user

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.core.network.ApiClient
import com.renrira.grass.core.network.GrassNetworkConfig
import com.renrira.grass.data.common.CommonRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppUpdateControllerTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read when a request is dispatched, not when the dispatcher is built, so each version call
     * changes every later reply.
     */
    private var answer = ""

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Every path gets the same envelope, and answer is inserted raw, so it must already be
            // JSON.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"code":200,"data":$answer}""")
        }
        server.start()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Robolectric's shadows give the active network NET_CAPABILITY_INTERNET before any check
        // runs.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
    }

    @After
    fun stop() {
        // The manual check's toast would otherwise stay up and drop the toasts of later tests.
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    /** A fresh controller, as after a restart: only the ignored update in preferences carries over. */
    private fun checked(manual: Boolean = false) = runBlocking {
        // runBlocking returns the controller only after check has finished, so updateInfo is
        // already settled when a test asserts on it.
        AppUpdateController(context, CommonRepository(ApiClient(context))).apply { check(manual) }
    }

    private fun version(action: String, build: Long) {
        answer = """{"action":"$action","latest_version":"2.0.$build","latest_build":$build,"update_url":"https://u"}"""
    }

    @Test
    fun dismissedOptionalUpdateWaitsForAManualCheckWhileAForcedOneAlwaysReturns() {
        version("none", 5)
        assertNull(checked(manual = true).updateInfo)

        version("recommend", 6)
        // Dismissing build 6 makes the next automatic check, on a new controller, come back empty,
        // while a manual check still offers it.
        checked().apply { assertEquals(6L, updateInfo?.latestBuild) }.dismiss()
        assertNull(checked().updateInfo)
        assertEquals(6L, checked(manual = true).updateInfo?.latestBuild)

        version("force", 7)
        // Dismissing a forced update does not stop the next automatic check from offering build 7.
        checked().dismiss()
        assertEquals(7L, checked().updateInfo?.latestBuild)
    }
}
