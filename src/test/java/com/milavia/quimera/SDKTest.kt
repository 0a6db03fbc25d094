/*
 * Robolectric tests that run SDK.start against a MockWebServer. The server answers in the order
 * responses were enqueued. Each test checks the paths, headers and bodies that the server
 * recorded, and the state left in SDKConfig and the "quimera" preferences. Every answer wraps its
 * data as {"data":{...}}.
 */
package com.milavia.quimera

import android.content.Context
import com.milavia.quimera.modules.Init
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SDKTest {

    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Config's events: each event's params name the privateDict values sent with that call. score
     * is not one the SDK fills itself, so it ends up in developerDict.
     */
    private val config = """"events_list":[{"name":"config","params":["store","version_sdk","score"]},
        {"name":"login","params":["store","lang"]},{"name":"first_open","params":["user_id","referrer"]},
        {"name":"open_app","params":["user_id"]}],"json_version":"7""""

    @Before
    fun setUp() {
        (server.dispatcher as QueueDispatcher).setFailFast(true) // nothing enqueued: 404
        server.start()
        // With zero waits, a failed call is retried at once.
        SDKConfig.attemptTime = intArrayOf(0, 0, 0)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun answer(data: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody("""{"data":{$data}}"""))

    private fun start() = runBlocking { SDK.start(context, server.url("/").toString(), "token", "game") }

    /**
     * takeRequest with a zero timeout returns null once no request is left, which ends the
     * sequence, so this drains every recorded request.
     */
    private fun requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    private fun prefs() = context.getSharedPreferences("quimera", Context.MODE_PRIVATE)

    @Test
    fun startSendsFirstOpenOnInstallThenOpenApp() {
        // Each round enqueues answers for config, login and an open call. The first start finds no
        // userId and sends first_open. That login stores "u1", so the second start sends open_app.
        repeat(2) {
            answer(config)
            answer(""""value":"u1"""")
            answer(""""value":1""")
            start()
        }
        val requests = requests()
        assertEquals(listOf("config", "login", "first_open", "config", "login", "open_app").map { "/init/$it" }, requests.map { it.path })
        // Bodies follow the order of the event's params; the referrer comes out as "".
        assertEquals("""{"user_id":"u1","referrer":""}""", requests[2].body.readUtf8())
        assertEquals("""{"user_id":"u1"}""", requests[5].body.readUtf8())
    }

    @Test
    fun configStoresConfigAndFillsPrivateDict() {
        answer(config)
        start()
        val request = requests().first()
        // All three headers carry the start's values.
        assertEquals(listOf(SDKConfig.sdkVersion, "token", "game"), listOf("sdk-version", "api-token", "game-operation").map { request.getHeader(it) })
        assertTrue(SDKConfig.configLandedState && SDKConfig.configFlag)
        assertEquals("7", prefs().getString("json_version", null))
        assertEquals("google play", SDKConfig.privateDict["store"])
        assertEquals(SDKConfig.sdkVersion, SDKConfig.privateDict["version_sdk"])
        assertEquals(mapOf("score" to null), SDKConfig.developerDict)
        // privateDict is also saved in the preferences as a JSON string.
        assertTrue(prefs().getString("privateDict", "")!!.contains(""""store":"google play""""))
    }

    @Test
    fun loginSendsItsParamsAndStoresUserId() {
        answer(config)
        answer(""""value":"u1"""")
        start()
        val login = requests()[1]
        assertEquals("/init/login", login.path)
        // login sends store and lang from privateDict; lang is the default Locale's toString.
        assertEquals("""{"store":"google play","lang":"${java.util.Locale.getDefault()}"}""", login.body.readUtf8())
        assertEquals("u1", SDKConfig.privateDict["user_id"])
        assertEquals("u1", prefs().getString("userId", null))
    }

    @Test
    fun loginFailsOn4xxAndSavesCodError() {
        answer(config)
        // A 400 on login saves its error_value and stores no userId, so no open call follows and
        // only two requests are made.
        answer(""""error_value":"014"""", 400)
        start()
        assertEquals(2, requests().size)
        assertEquals("014", prefs().getString("codError", null))
        assertFalse(prefs().contains("userId"))
    }

    @Test
    fun config4xxIsReportedOrRetriedByErrorValue() {
        // Error value 001 stops config after one request, with configFlag set and no error flag.
        // Value 010 is retried, four requests in all, and then configErrorFlag is set.
        answer(""""error_value":"001"""", 401)
        start()
        assertEquals(1, requests().size)
        assertFalse(SDKConfig.configLandedState || SDKConfig.configErrorFlag)
        assertTrue(SDKConfig.configFlag)

        repeat(4) { answer(""""error_value":"010"""", 400) }
        start()
        assertEquals(4, requests().size)
        assertFalse(SDKConfig.configLandedState)
        assertTrue(SDKConfig.configErrorFlag)
    }

    @Test
    fun configRetriesAfter5xx() {
        // The 503 leads to a second config request, which lands. Login then gets the fail-fast
        // 404, so no open call follows.
        server.enqueue(MockResponse().setResponseCode(503))
        answer(config)
        start()
        assertEquals(listOf("config", "config", "login").map { "/init/$it" }, requests().map { it.path })
        assertTrue(SDKConfig.configLandedState)
    }

    @Test
    fun configFromErrorPutsDeveloperValuesBack() {
        answer(config)
        start()
        // The developer's empty store value must survive a config call whose first argument is
        // true.
        SDKConfig.privateDict["store"] = ""
        SDKConfig.developerDict["store"] = null
        answer(config)
        runBlocking { Init.config(true, false, false, 0) }
        assertEquals("", SDKConfig.privateDict["store"])
    }
}
