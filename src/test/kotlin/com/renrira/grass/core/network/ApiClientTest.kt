/*
 * Points ApiClient at a local MockWebServer through the backend system property, with the device
 * forced online. The tests check the response envelope rules, 401 handling and WebSocket URL
 * building. Each test queues canned bodies that the client consumes in order, and takeRequest
 * shows the path and headers that went out. The property is cleared after each test so it does not
 * leak into later tests.
 */
package com.renrira.grass.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.renrira.grass.core.session.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var client: ApiClient

    @Before
    fun start() {
        server.start()
        // Marks the active network as having internet before the client is built, the same way
        // GrassJobs' setOnline does.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        System.setProperty(GrassNetworkConfig.BACKEND_PROPERTY, server.url("/").toString())
        client = ApiClient(context)
    }

    @After
    fun stop() {
        System.clearProperty(GrassNetworkConfig.BACKEND_PROPERTY)
        server.shutdown()
    }

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun envelopeRules() = runBlocking {
        SessionStore(context).token = "t1"
        answer("""{"code":200,"data":{"a":1}}""")
        assertEquals(1, (client.grass("/v1/x") as ApiResult.Success).data.getInt("a"))
        val request = server.takeRequest()
        // Paths sent through grass get a /grass-trip prefix and paths sent through passport get
        // /grass-passport. The stored token goes out unchanged as Authorization, alongside a
        // platform header.
        assertEquals("/grass-trip/v1/x", request.path)
        assertEquals("t1", request.getHeader("Authorization"))
        assertEquals("android", request.getHeader("platform"))

        answer("""{"code":200}""")
        // A code of 200 with no data still succeeds and yields an empty JSON object.
        assertEquals(0, (client.passport("/v1/y") as ApiResult.Success).data.length())
        assertEquals("/grass-passport/v1/y", server.takeRequest().path)

        answer("""{"code":500,"msg":"bad"}""")
        // The error text comes from msg, or from message when msg is absent. A non-JSON 502 body
        // still yields an Error carrying the HTTP status.
        assertEquals(ApiResult.Error(500, "bad"), client.grass("/v1/z"))
        answer("""{"code":409,"message":"busy"}""")
        assertEquals(ApiResult.Error(409, "busy"), client.grass("/v1/z"))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>"))
        assertEquals(502, (client.grass("/v1/z") as ApiResult.Error).code)
    }

    @Test
    fun unauthorizedClearsTheSession() = runBlocking {
        val session = SessionStore(context)
        session.token = "t1"
        session.phone = "13800000000"
        answer("""{"code":401,"msg":"no"}""")
        // A 401 replaces the server's text with 登录已过期 and empties both the stored token and the
        // phone.
        assertEquals(ApiResult.Error(401, "登录已过期"), client.grass("/v1/x"))
        assertEquals("", session.token)
        assertEquals("", session.phone)
    }

    @Test
    fun webSocketUrlsKeepTheirScheme() {
        // The http and https schemes become ws and wss with host and port kept. A trailing slash
        // on the base and a missing leading slash on the path both still yield exactly one slash
        // between them.
        assertEquals("ws://h:1/grass-trip/v1/ws", GrassNetworkConfig("http://h:1/grass-trip/", "", "", "", "").grassWebSocketUrl("/v1/ws"))
        assertEquals("wss://h/grass-customService/v1/ws", GrassNetworkConfig("", "", "", "", "https://h/grass-customService").customServiceWebSocketUrl("v1/ws"))
    }
}
