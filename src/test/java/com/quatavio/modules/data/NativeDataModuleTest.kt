/*
 * Tests NativeDataModule's remaining calls: orientation locks on phones and tablets, a view's
 * window position, calls that answer empty on Android, location with its permission flow, keypad
 * speech through MediaPlayer, HTML printing through a WebView, and exiting the app. Time-driven
 * work is moved forward with frames(), which advances Robolectric's main looper. LoadedWebView, at
 * the end of the file, is the WebView shadow the print tests install; it lets them reach the page
 * that was loaded and decide whether that page finishes loading.
 */
package com.quatavio.modules.data

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.net.Uri
import android.view.Surface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.webkit.WebView
import com.facebook.react.bridge.ReadableMap
import com.quatavio.AppResourceIds
import com.quatavio.testing.JsHost
import com.quatavio.testing.JsHost.Answer
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class NativeDataModuleTest {
  private lateinit var js: JsHost
  private lateinit var module: NativeDataModule

  @Before
  fun start() {
    js = JsHost().start()
    js.activityController.windowFocusChanged(true)
    module = js.module<NativeDataModule>("NativeDataModule")
  }

  /**
   * Advances the main looper by the given time, 50 ms by default, running the looper tasks that
   * fall due in that window.
   */
  private fun frames(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** A fix at 31.23, 121.47 from the given provider, 8 m accurate, taken now. */
  private fun simulateFix(locations: LocationManager, provider: String) =
    shadowOf(locations).simulateLocation(Location(provider).apply {
      latitude = 31.23
      longitude = 121.47
      accuracy = 8f
      time = System.currentTimeMillis()
    })

  @Test
  fun locksAndReportsTheOrientation() {
    // Locking sets the activity's requested orientation. The configuration change then puts the
    // activity in landscape, so getInterfaceOrientation reads the display rotation.
    assertEquals("resolve", js.call(module, "lockToLandscape").kind)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, js.activity.requestedOrientation)
    RuntimeEnvironment.setQualifiers("+land")
    js.activityController.configurationChange()
    // display rotation 90 reads as landscapeRight, any other landscape as landscapeLeft
    assertEquals("landscapeRight", js.call(module, "getInterfaceOrientation").value)
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
    assertEquals("landscapeLeft", js.call(module, "getInterfaceOrientation").value)

    assertEquals("resolve", js.call(module, "lockToPortrait").kind)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.activity.requestedOrientation)
    assertEquals("", js.call(module, "setAllowRotation", "[true]").value)
  }

  @Test
  @Config(qualifiers = "sw360dp-w800dp-h360dp-land")
  fun aPhoneTurnedToLandscapeIsHeldInPortraitAtStartAndByLockToPortrait() {
    // Before any JS call the activity already requests portrait, so on a screen this narrow the
    // hold starts at launch.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.activity.requestedOrientation)
    js.call(module, "lockToPortrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.activity.requestedOrientation)
  }

  @Test
  @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
  fun lockToPortraitFreesATabletUnlessJsLockedLandscape() {
    // At sw600dp, lockToPortrait with no earlier landscape lock leaves orientation unspecified;
    // after lockToLandscape, the same call pins portrait.
    js.call(module, "lockToPortrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, js.activity.requestedOrientation)
    js.call(module, "lockToLandscape")
    js.call(module, "lockToPortrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.activity.requestedOrientation)
  }

  @Test
  fun givesTheWindowPositionOfAHostView() {
    // a view JS created, found by its tag
    js.addViewManager(object : com.facebook.react.uimanager.SimpleViewManager<android.view.View>() {
      override fun getName() = "Box"
      override fun createViewInstance(reactContext: com.facebook.react.uimanager.ThemedReactContext) = android.view.View(reactContext)
    })
    // The host creates the view under tag 11 from the Box manager just registered. Margins of 30
    // and 40 move it away from its parent's corner, so a wrong offset shows in x and y.
    val box = js.createView(11, "Box")
    box.layoutParams = android.widget.FrameLayout.LayoutParams(120, 80).apply { leftMargin = 30; topMargin = 40 }
    // Lets layout run so the view has its size and position before the module measures it.
    frames()
    val position = js.call(module, "getViewWindowPosition", "[11]").map
    val at = IntArray(2).also { box.getLocationOnScreen(it) }
    assertEquals(at[0].toDouble(), position.getDouble("x"), 0.0)
    assertEquals(at[1].toDouble(), position.getDouble("y"), 0.0)
    assertEquals(120.0, position.getDouble("width"), 0.0)
    assertEquals(80.0, position.getDouble("height"), 0.0)
    // An unknown tag resolves null rather than rejecting.
    assertEquals(Answer("resolve", null), js.call(module, "getViewWindowPosition", "[99]"))
  }

  @Test
  fun callsLeftEmptyOnAndroidAnswerEmpty() {
    val clipboard = js.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals("", js.call(module, "copyTextToClipboard", """["hello"]""").value)
    // The clipboard stays empty, so copyTextToClipboard does nothing on Android.
    assertNull(clipboard.primaryClip)
    // Each pair is a method and its JSON arguments. All four must resolve an empty string, and the
    // method name labels a failed assertion.
    for ((method, args) in listOf("downloadFileWithUrl" to """["http://localhost/a.pdf", "a.pdf"]""",
        "threadSdkGrantResult" to "[]", "playTextIfy" to """["12"]""", "playVoiceResMainIOS" to """["a", "b"]""")) {
      assertEquals(method, Answer("resolve", ""), js.call(module, method, args))
    }
  }

  @Test
  fun getsTheLocation() {
    // With fine location granted and GPS enabled, the fix comes from the GPS provider.
    shadowOf(js.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = js.app.getSystemService(LocationManager::class.java)
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val pending = js.start(module, "getLocation")
    // frames() gives the module time to register for updates, because a simulated fix only reaches
    // listeners that are already registered.
    frames()
    simulateFix(locations, LocationManager.GPS_PROVIDER)
    val answer = js.await(pending)
    // Both sides are normalised through JSONObject, so the coordinates must come back as the
    // strings 31.23 and 121.47.
    assertEquals(JSONObject("""{"latitude":"31.23","longitude":"121.47"}""").toString(), JSONObject(answer.value as String).toString())
  }

  @Test
  fun asksForLocationPermissionFirst() {
    // Without a grant, the module asks the activity for two permissions under request code 101,
    // and the test supplies their results.
    val pending = js.start(module, "getLocation")
    val request = shadowOf(js.activity).lastRequestedPermission
    assertEquals(101, request.requestCode)
    js.activity.onRequestPermissionsResult(101, request.requestedPermissions,
      intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
    // With both permissions denied, the call resolves null instead of rejecting.
    assertEquals(Answer("resolve", null), js.await(pending))
  }

  @Test
  fun aSecondLocationCallWhileAskingSettlesBoth() {
    // Two calls are made before any result arrives. One result is delivered, and both calls still
    // settle with null.
    val first = js.start(module, "getLocation")
    val second = js.start(module, "getLocation")
    val request = shadowOf(js.activity).lastRequestedPermission
    js.activity.onRequestPermissionsResult(101, request.requestedPermissions,
      intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
    assertEquals(Answer("resolve", null), js.await(second))
    assertEquals(Answer("resolve", null), first.answer)
  }

  @Test
  fun coarseLocationAloneIsEnough() {
    val pending = js.start(module, "getLocation")
    val request = shadowOf(js.activity).lastRequestedPermission
    // the user allows only the approximate location
    shadowOf(js.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    val locations = js.app.getSystemService(LocationManager::class.java)
    // an approximate fix comes from the network, not from GPS
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    // Fine location is denied and coarse granted in the result. With GPS off and the network
    // provider on, the fix must come from the network.
    js.activity.onRequestPermissionsResult(101, request.requestedPermissions,
      intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
    frames()
    simulateFix(locations, LocationManager.NETWORK_PROVIDER)
    assertEquals("""{"latitude":"31.23","longitude":"121.47"}""", JSONObject(js.await(pending).value as String).toString())
  }

  @Test
  fun speaksKeypadInputClipByClip() {
    val played = mutableListOf<ShadowMediaPlayer>()
    ShadowMediaPlayer.setCreateListener { _, shadow -> played.add(shadow) }
    // The clips expected for 12.5, in order: 1, 2, point, 5. Each is registered with the
    // MediaPlayer shadow as 200 ms long with no preparation delay, so playback can complete.
    val clips = listOf(AppResourceIds.raw.num1, AppResourceIds.raw.num2, AppResourceIds.raw.point, AppResourceIds.raw.num5)
      .map { DataSource.toDataSource(js.app, Uri.parse("android.resource://${js.app.packageName}/$it")) }
    clips.forEach { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(200, 0)) }

    // playText resolves at once, and the clips play afterwards.
    assertEquals(Answer("resolve", ""), js.call(module, "playText", """["12.5"]"""))
    // Polls up to 100 rounds of a 20 ms sleep plus 50 ms of looper time. It stops once four
    // players exist and the last has reached END, giving clips played in sequence time to finish.
    repeat(100) {
      if (played.size < 4 || played.last().state != ShadowMediaPlayer.State.END) {
        Thread.sleep(20)
        frames(50)
      }
    }
    // Players are created in clip order, and each one ends in the END state.
    assertEquals(clips, played.map { it.dataSource })
    assertTrue(played.all { it.state == ShadowMediaPlayer.State.END })

    // a voice no config names plays nothing
    assertEquals(Answer("resolve", ""), js.call(module, "playVoiceResMainAndroid", """["payVoice"]"""))
    // Sleep and looper time give a playback, had one started, time to create a player before the
    // count is checked.
    Thread.sleep(200)
    frames(500)
    assertEquals(4, played.size)
  }

  @Test
  @Config(shadows = [LoadedWebView::class])
  fun printsAnHtmlPageThroughThePrintService() {
    // The shadow's list and flag are static, so each test resets them before use.
    LoadedWebView.loaded.clear()
    LoadedWebView.pagesLoad = true
    val pending = js.start(module, "doHTMLPrint", """["http://localhost:8080/a4.html", {"paperType": "a4"}, {"no": "20240305001"}]""")
    frames()
    // Exactly one WebView was given a page, and it is the one the module prints from.
    val page = LoadedWebView.loaded.single()
    assertEquals("http://localhost:8080/a4.html", shadowOf(page).lastLoadedUrl)
    // the page gets half a second to render the injected data before it is printed
    assertNull(pending.answer)
    // 600 ms of looper time passes the half-second render delay. The injected call passes both
    // JSON objects to obtainRawData in argument order.
    frames(600)
    assertEquals(Answer("resolve", true), js.await(pending))
    assertEquals("""javascript:obtainRawData({"paperType":"a4"},{"no":"20240305001"})""", shadowOf(page).lastEvaluatedJavascript)

    // A null second argument rejects with ERR_INVALID_PARAMS.
    val missing = js.call(module, "doHTMLPrint", """["http://localhost:8080/a4.html", null, {}]""")
    assertEquals("ERR_INVALID_PARAMS", (missing.value as ReadableMap).getString("code"))
  }

  @Test
  @Config(shadows = [LoadedWebView::class])
  fun aPageThatFailsToLoadIsNotPrinted() {
    LoadedWebView.loaded.clear()
    // Pages do not finish loading here, so only the error callback below can settle the call.
    LoadedWebView.pagesLoad = false
    val pending = js.start(module, "doHTMLPrint", """["http://localhost:1/a4.html", {}, {}]""")
    frames()
    val page = LoadedWebView.loaded.single()
    // The request describes the page itself: the main frame, a GET, and the page URL.
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse("http://localhost:1/a4.html")
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_CONNECT
      override fun getDescription() = "connection refused"
    }
    // Sends the failure through the client the module set on the WebView.
    shadowOf(page).webViewClient.onReceivedError(page, request, error)
    val answer = js.await(pending)
    // A load error rejects with ERR_PRINT_FAILED.
    assertEquals("ERR_PRINT_FAILED", (answer.value as ReadableMap).getString("code"))
  }

  @Test
  fun exitsTheApp() {
    val exits = mutableListOf<Int>()
    // This SecurityManager allows everything except exit, which it records and refuses, so
    // System.exit throws instead of ending the test JVM. It is removed in finally so later tests
    // run without it.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: java.security.Permission?) {}
      override fun checkExit(status: Int) {
        exits.add(status)
        throw SecurityException("exit $status")
      }
    })
    try {
      js.call(module, "exitApp")
    } finally {
      System.setSecurityManager(null)
    }
    // The module called System.exit exactly once, with status 0, and the activity is finishing.
    assertEquals(listOf(0), exits)
    assertTrue(js.activity.isFinishing)
  }
}

/** Robolectric's WebView, keeping each one a page is loaded into; pages finish loading if [pagesLoad]. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
  /**
   * The WebView this shadow belongs to, injected by Robolectric.
   */
  @RealObject
  private lateinit var realWebView: WebView

  @Implementation
  override fun loadUrl(url: String?) {
    // Records the WebView before loading. When pagesLoad is set, the success callbacks fire first,
    // so the client sees a finished page during the load call itself.
    loaded.add(realWebView)
    if (pagesLoad) performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }

  /**
   * These are shared by all instances and tests, so each test must clear loaded and set pagesLoad
   * itself.
   */
  companion object {
    val loaded = mutableListOf<WebView>()
    var pagesLoad = true
  }
}
