/*
 * Runs an OkHttp client against a local server that echoes the request method and query. The
 * client's first interceptor is CronetHttpBuilder's chain interceptor, followed by one that counts
 * what it is handed. A GET carrying the x-use-h3 header is answered without reaching the counter,
 * and a marked JSON POST turns into a GET with its body in the query. Unmarked requests and form
 * posts go on down the chain, and a JSON body too long for the URL stays a POST.
 */
package com.quatavio.builder

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CronetHttpBuilderTest {
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String
    /** Counts requests that went on down the app's chain past the Cronet interceptor. */
    private val passedOn = AtomicInteger()
    private lateinit var client: OkHttpClient

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back into baseUrl below; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Echoes the method and the raw query, e.g. "GET a=1".
        server.createContext("/") { exchange ->
            val body = "${exchange.requestMethod} ${exchange.requestURI.rawQuery ?: ""}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/api"
        // The counter is added after the Cronet interceptor, so it only sees requests that
        // interceptor passed on by calling proceed.
        client = OkHttpClient.Builder()
            .addInterceptor(CronetHttpBuilder(RuntimeEnvironment.getApplication()).chainInterceptor())
            .addInterceptor { chain ->
                passedOn.incrementAndGet()
                chain.proceed(chain.request())
            }
            .build()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun call(request: Request): String = client.newCall(request).execute().use { it.body!!.string() }

    @Test
    fun markedGetGoesThroughTheEngine() {
        // The header value is upper case here and lower case in later tests, so either spelling
        // marks a request.
        val body = call(Request.Builder().url("$baseUrl?a=1").header("x-use-h3", "TRUE").build())
        assertEquals("GET a=1", body)
        // A correct echo with a count of zero shows the request reached the server without going
        // on down the chain.
        assertEquals(0, passedOn.get())
    }

    @Test
    fun unmarkedRequestStaysOnTheChain() {
        val body = call(Request.Builder().url("$baseUrl?a=1").build())
        assertEquals("GET a=1", body)
        assertEquals(1, passedOn.get())
    }

    @Test
    fun markedJsonPostIsSentAsGetWithTheBodyInTheQuery() {
        val json = "{\"k\":1}".toRequestBody("application/json; charset=utf-8".toMediaType())
        val body = call(Request.Builder().url(baseUrl).header("x-use-h3", "true").post(json).build())
        assertTrue(body, body.startsWith("GET POST_JSON_FG="))
        assertEquals(0, passedOn.get())
    }

    @Test
    fun markedJsonPostTooLongOnceEncodedTwiceStaysAPost() {
        // 500 raw characters, 1500 once encoded, 2500 in the URL (the query builder encodes again)
        val json = "\"".repeat(500).toRequestBody("application/json; charset=utf-8".toMediaType())
        val body = call(Request.Builder().url(baseUrl).header("x-use-h3", "true").post(json).build())
        // An empty query after POST shows the body was not moved into the URL.
        assertEquals("POST ", body)
    }

    @Test
    fun markedFormPostStaysOnTheChain() {
        val form = "k=1".toRequestBody("application/x-www-form-urlencoded".toMediaType())
        val body = call(Request.Builder().url(baseUrl).header("x-use-h3", "true").post(form).build())
        assertEquals("POST ", body)
        assertEquals(1, passedOn.get())
    }
}
