/*
 * Robolectric tests of Logger's remote logging against an HttpServer on the loopback address.
 * Before each test the server serves two paths. The whitelist path records each raw query, then
 * holds its answer until whiteListAnswer is counted down and answers with inWhiteList. The log
 * path parses each upload body as a JSONArray into uploads. ConfigProvider2.serverUrl points at
 * the server during a test and is restored afterwards. Tests poll the queues with timeouts to see
 * what Logger sent and when, and release the latch to choose when the whitelist answer arrives.
 */
package payment.client

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import telemetry.log.ConfigProvider2
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
  private lateinit var server: HttpServer
  /**
   * With a count of one, a single countDown releases the waiting whitelist request and every later
   * one.
   */
  private val whiteListAnswer = CountDownLatch(1)
  private val whiteListQueries = LinkedBlockingQueue<String>()
  private val uploads = LinkedBlockingQueue<JSONArray>()
  /**
   * Taken when the test instance is built, before startLogServer replaces it, so stopLogServer can
   * restore it.
   */
  private val defaultServer = ConfigProvider2.serverUrl
  /**
   * Read only when the whitelist answer is written, so a test must set it before counting the
   * latch down.
   */
  private var inWhiteList = true

  /**
   * Sends 200 with the exact body length; closing the body ends the exchange.
   */
  private fun HttpExchange.answer(body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(200, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
  }

  @Before
  fun startLogServer() {
    // Port 0 takes any free port; a backlog of 0 means the system default.
    server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/aegis/whitelist") {
      whiteListQueries.add(it.requestURI.rawQuery)
      // The timed await's result is ignored, so an unreleased latch delays the answer by ten
      // seconds rather than blocking for ever.
      whiteListAnswer.await(10, TimeUnit.SECONDS)
      it.answer("""{"result": {"isInWhiteList": $inWhiteList}}""")
    }
    server.createContext("/collect/logs") {
      uploads.add(JSONArray(it.requestBody.readBytes().decodeToString()))
      it.answer("{}")
    }
    // A pool of threads lets log uploads be served while a whitelist request sits blocked on the
    // latch.
    server.executor = Executors.newCachedThreadPool()
    server.start()
    ConfigProvider2.serverUrl = "http://localhost:${server.address.port}/"
  }

  @After
  fun stopLogServer() {
    // Releases a whitelist handler that may still be waiting when a test ends.
    whiteListAnswer.countDown()
    server.stop(0)
    ConfigProvider2.serverUrl = defaultServer
  }

  @Test
  fun remoteLogsWaitForTheWhiteListThenErrorsGoAtOnceAndInfoInBatchesOfTen() {
    // on a 4G mobile network
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
    // With READ_PHONE_STATE granted and LTE set, the whitelist query below is expected to carry
    // netType=4.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
    Logger.reportDeviceInfo(app, true)
    // The query arrives before any answer, because the handler records it before waiting on the
    // latch.
    val query = whiteListQueries.poll(5, TimeUnit.SECONDS)!!
    assertTrue(query.contains("id=YOUR_APP_ID"))
    assertTrue(query, query.contains("netType=4"))
    // Eight info logs and one error while the whitelist is unanswered; none of them is uploaded
    // within 300 ms.
    repeat(8) { Logger.logInfo("Pay", "info $it") }
    Logger.logError("Pay", "boom")
    assertNull(uploads.poll(300, TimeUnit.MILLISECONDS))

    whiteListAnswer.countDown()
    // Once answered, the first upload holds the error alone, its tag prefixed with "MsePay.SDK."
    // and its logLevel 4.
    val errors = uploads.poll(5, TimeUnit.SECONDS)!!
    assertEquals(1, errors.length())
    assertEquals("MsePay.SDK.Pay: boom", errors.getJSONObject(0).getString("msg"))
    assertEquals(4, errors.getJSONObject(0).getInt("logLevel"))

    // Eight earlier info logs plus this one make nine: still no upload.
    Logger.logInfo("Pay", "info 8")
    assertNull(uploads.poll(300, TimeUnit.MILLISECONDS))
    Logger.logInfo("Pay", "info 9")
    // The tenth info log sends one batch of all ten; messages are compared as a set, so their
    // order is not checked.
    val batch = uploads.poll(5, TimeUnit.SECONDS)!!
    assertEquals((0..9).map { "MsePay.SDK.Pay: info $it" }.toSet(), (0 until batch.length()).map { batch.getJSONObject(it).getString("msg") }.toSet())
  }

  @Test
  fun aClientOffTheWhiteListUploadsNoWhiteOnlyLogs() {
    // Set before the latch is released, so the whitelist answers false.
    inWhiteList = false
    Logger.reportDeviceInfo(RuntimeEnvironment.getApplication(), true)
    whiteListAnswer.countDown()
    // Waiting for the query shows the lookup happened before the error is logged.
    assertTrue(whiteListQueries.poll(5, TimeUnit.SECONDS) != null)
    Logger.logError("Pay", "boom")
    // No upload within a second counts as the error being withheld.
    assertNull(uploads.poll(1, TimeUnit.SECONDS))
  }

  @Test
  fun anUncaughtErrorFromTheSdkIsLoggedByTheCrashHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // another case may have turned remote logging on; with it off the crash goes to logcat
    val remote = Logger::class.java.getDeclaredField("remoteLogEnabled").apply { isAccessible = true }
    val wasRemote = remote.getBoolean(null)
    remote.setBoolean(null, false)
    // A no-op default handler goes in before reportDeviceInfo, so any handler it installs finds
    // this one, not the test runner's, as the previous handler.
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    try {
      Logger.reportDeviceInfo(RuntimeEnvironment.getApplication(), false)
      // The error carries a single stack frame, in the SDK's Pay class.
      val error = Error("out of stack").apply { stackTrace = arrayOf(StackTraceElement("com.tencent.msepay.Pay", "pay", "Pay.java", 1)) }
      // Calls the installed handler directly on the test thread; nothing actually crashes.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous)
      remote.setBoolean(null, wasRemote)
    }

    val logged = ShadowLog.getLogsForTag("MsePay.SDK.b")
    // One entry is expected under tag MsePay.SDK.b, whose message is the error's toString().
    assertEquals(listOf("java.lang.Error: out of stack"), logged.map { it.msg })
  }
}
